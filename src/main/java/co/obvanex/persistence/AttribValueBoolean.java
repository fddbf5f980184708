/*
 * Binds the attribute-value base to the boolean value table, which also fixes its id generator and
 * key column names.
 */
package co.obvanex.persistence;

public class AttribValueBoolean extends AttribValue
{
    public static final String TABLE_NAME = "attrib_value_boolean";

    public static final String ATTRIB_VALUE_BOOLEAN_ID = "attrib_value_boolean_id";

    public AttribValueBoolean ( PersistenceManager persistenceManager ) throws Exception
    {
        super ( persistenceManager, TABLE_NAME );
    }
}
