/*
 * Binds the attribute-value base to the integer value table, which also fixes its id generator and
 * key column names.
 */
package co.obvanex.persistence;

public class AttribValueInt extends AttribValue
{
    public static final String TABLE_NAME = "attrib_value_int";

    public static final String ATTRIB_VALUE_INT_ID = "attrib_value_int_id";

    public AttribValueInt ( PersistenceManager persistenceManager ) throws Exception
    {
        super ( persistenceManager, TABLE_NAME );
    }
}
