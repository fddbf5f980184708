/*
 * Maps the transaction_line_serial table, which pairs a transaction line with a serial number. It
 * registers the table name, ID generator, three columns with their display labels and the primary
 * key on the base class.
 */
package co.obvanex.persistence;

public class TransactionLineSerial extends AbstractPersistenceObject {
    

    public static final String TABLE_NAME = "transaction_line_serial";
    public static final String ID_GENERATOR_NAME = "gen_transaction_line_serial_id";
    
    public static final String TRANSACTION_LINE_SERIAL_ID = "transaction_line_serial_id";
    public static final String TRANSACTION_LINE_ID = "transaction_line_id";
    public static final String SERIAL_NUMBER = "serial_number";

    public TransactionLineSerial(PersistenceManager persistenceManager) throws Exception {
        super(persistenceManager);
        setTableName(TABLE_NAME);
        setIDGeneratorName(ID_GENERATOR_NAME);
        // Columns and labels are paired by position and must be changed together.
        setColumnList(new String[] { TRANSACTION_LINE_SERIAL_ID, TRANSACTION_LINE_ID, SERIAL_NUMBER });
        setColumnLabelsList(new String[] { "Transaction Line Serial", "Transaction Line", "Serial Number" });
        setPrimaryKeyColumnName(TRANSACTION_LINE_SERIAL_ID);
    }
    
}
