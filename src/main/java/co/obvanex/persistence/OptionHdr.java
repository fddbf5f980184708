/*
 * Maps rows of the option_hdr table, which holds option sets, for the inherited persistence base
 * class. The constructor registers the table, ID generator, columns, labels and key, with the two
 * domain id columns omitted in compatibility mode. getOptionHdrId finds a set by its description,
 * ignoring case. addOptionSet inserts a set through the inherited add. The integer constants group
 * values under two headers used with the domain id columns.
 */
package co.obvanex.persistence;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

public class OptionHdr extends AbstractPersistenceObject {

	
	public  static final String TABLE_NAME = "option_hdr";
	public  static final String ID_GENERATOR_NAME = "gen_option_hdr_id";
	
	public  static final String OPTION_HDR_ID = "option_hdr_id";
	public  static final String DESCRIPTION = "description";

	 public  static final String WEBSITE_DISPLAY_MODE_DOMAIN_ID = "website_display_mode_domain_id";
	 public  static final String ARTICLE_CODE_TYPE_DOMAIN_ID = "article_code_type_domain_id";
	 
	 public  static final int WEBSITE_DISPLAY_MODES = 55;
	 public  static final int WEBSITE_DISPLAY_MODE_DROP_DOWN_LIST = 7600;
	 public  static final int WEBSITE_DISPLAY_MODE_SHOW_AS_PRODUCTS = 7601;
	 
	 public  static final int ARTICLE_CODE_TYPES = 56; 
	 public  static final int ARTICLE_CODE_SHARE_MASTER_PRODUCT_CODE = 7700; // All options in this option set share the base product code  
	 public  static final int ARTICLE_CODE_SHOW_AS_INDIVIDUAL_PRODUCTS = 7701; // Each option has its own product code	

	 
	public OptionHdr(PersistenceManager pmgr ) throws Exception {
		super(pmgr);
		
		this.setTableName(TABLE_NAME);
		
		this.setIDGeneratorName(ID_GENERATOR_NAME);
						
		// Labels pair with columns by position, so changes to one array need the same change in
		// the other.
		if (PersistenceManager.website3_01_03CompatibilityMode)
		{
		    this.setColumnList( new String[] {OPTION_HDR_ID, DESCRIPTION} );		    
		    this.setColumnLabelsList( new String[] {"Option Set Id", "Option Set Name"}  );
		}
		else
		{
	        this.setColumnList( new String[] {OPTION_HDR_ID, DESCRIPTION, WEBSITE_DISPLAY_MODE_DOMAIN_ID, ARTICLE_CODE_TYPE_DOMAIN_ID} );		    
	        this.setColumnLabelsList( new String[] {"Option Set Id", "Option Set Name", "Website Display Mode", "Article Code Creation"}  );		
        }
		
		this.setPrimaryKeyColumnName(OPTION_HDR_ID);
	}
    
    
    
    //This method basically returns the id of the option set record that corresponds to  @param:optionSet
    public int getOptionHdrId( String optionSet )
    {
    	// Comparison ignores case and the argument's outer whitespace: " Size " matches a stored
    	// "SIZE" or "size". A null argument throws a NullPointerException.
    	String description = optionSet.trim().toUpperCase();
    	String sql = "select " + OPTION_HDR_ID + " from " + TABLE_NAME + " where UPPER(" + DESCRIPTION + ") = ?";
    	
    	System.out.println("sql: " + sql);
    	PreparedStatement stmt = null;
    		
    	try
    	{
    		stmt = this.getPersistenceManager().getConnection().prepareStatement(sql);
    		stmt.setString(1, description);
    		ResultSet rs1 = stmt.executeQuery();
    		
    		// Returns the first match's id. 0 stands for both "not found" and an SQLException,
    		// since the catch below also returns 0.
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
    		// Closing the statement releases its ResultSet. Close errors are swallowed so they do
    		// not replace the result.
    		try
            {
    			if (stmt != null)
    				stmt.close();
            }
            catch (SQLException ignore) {}
    	}
    }        



    //This method basically inserts an option set record and returns the option set id of the inserted record. 
    public int addOptionSet( String optionSetDescription ) throws SQLException
    {
    	Hashtable<String, Object> optionHdr = new Hashtable<String, Object>();
    	
    	// Pre-quoted with inner quotes doubled, so Kid's Sizes becomes 'Kid''s Sizes'.
    	optionHdr.put( DESCRIPTION, "'" + optionSetDescription.replace("'", "''") + "'" );
    		
    	// The inherited add's result is returned as-is, and an SQLException reaches the caller.
    	return this.add( optionHdr);    	
    }   
	
}
