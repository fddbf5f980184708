/*
 * Maps the transaction_line_discount table and inserts discount rows for transaction lines. The
 * constructor registers the table name, ID generator, column list, matching display labels and
 * primary key on the base class. The static add method writes one row through the connection it is
 * given and returns the new key. On non-Firebird drivers the database assigns the key, which is
 * read back from the generated keys. On Firebird the key is first drawn from the named generator
 * and then written explicitly.
 */
package co.obvanex.persistence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public class TransactionLineDiscount extends AbstractPersistenceObject {
    

    public static String TABLE_NAME = "transaction_line_discount";
    /**
     * Generator that add advances with gen_id to get the next key, used only on the Firebird path.
     */
    public static final String ID_GENERATOR_NAME = "gen_transaction_line_disc_id";
    
    public static final String TRANSACTION_LINE_DISCOUNT_ID = "transaction_line_discount_id";
    public static final String TRANSACTION_LINE_ID = "transaction_line_id";
    public static final String DISCOUNT_TYPE_DOMAIN_ID = "discount_type_domain_id";
    public static final String DISCOUNT_REASON_DOMAIN_ID = "discount_reason_domain_id";
    public static final String DISCOUNT_SCHEME_ID = "discount_scheme_id";

    public static final String DISCOUNT_PERCENTAGE = "discount_percentage";
    public static final String DISCOUNT_AMOUNT = "discount_amount";
    public static final String DESCRIPTION = "description";
    
    public static final String SERIAL_NUMBER_BARCODE_PREFIX = "SN";

    public TransactionLineDiscount(PersistenceManager persistenceManager) throws Exception {
        super(persistenceManager);
        setTableName(TABLE_NAME);
        setIDGeneratorName(ID_GENERATOR_NAME);
        // Columns and labels are paired by position, so a column added or moved here needs the
        // same change in the label array below.
        setColumnList(new String[] { "transaction_line_discount_id", "transaction_line_id", "discount_type_domain_id", "discount_reason_domain_id", "discount_scheme_id", "discount_percentage", "discount_amount", "description" });
        setColumnLabelsList(new String[] { "Transaction Line Discount Id", "Transaction Line Id", "Type", "Reason", "Discount Scheme Id", "Discount Percentage", "Discount Amount", "Description" });
        setPrimaryKeyColumnName("transaction_line_discount_id");
    }
    
    /**
     * Returns the new row's key, or 0 if none was obtained. Only the description is bound as a
     * parameter. The numeric values are concatenated into the SQL text, so floats appear in Java's
     * default form; for example, 12.5f is written as 12.5.
     */
    public static int add(Connection conn, int transactionLineId, int discountSchemeId, float discountPercentage, float discountAmount, int discountTypeDomainId, int discountReasonDomainId, String discountReasonDesc) throws Exception {
        Statement stmt = conn.createStatement();
        int newId = 0;
        try {
            // The key column is left out of this insert so that the database fills it in.
            if (!PersistenceManager.isUsingFirebirdDriver(conn)) {
                String sql = "insert into "+TABLE_NAME+" ("+TRANSACTION_LINE_ID+","+DISCOUNT_SCHEME_ID+","+
                DISCOUNT_PERCENTAGE+","+DISCOUNT_AMOUNT+","+DISCOUNT_TYPE_DOMAIN_ID+","+
                DISCOUNT_REASON_DOMAIN_ID+","+DESCRIPTION+") ";
                sql += "values ("+transactionLineId+","+discountSchemeId+","+
                discountPercentage+","+discountAmount+","+discountTypeDomainId+","+
                discountReasonDomainId+", ?)";
                PreparedStatement insertStmt = conn.prepareStatement(sql,Statement.RETURN_GENERATED_KEYS);
                try {
                    insertStmt.setString(1, discountReasonDesc);
                    insertStmt.executeUpdate();
                    ResultSet rs1 = insertStmt.getGeneratedKeys();
                    // If several keys come back the last one is kept; if none come back, newId
                    // stays 0.
                    while(rs1.next()) {
                        newId = rs1.getInt(1);
                    }
                } finally {
                    insertStmt.close();
                }
            } else {
                // Advancing the generator by one reserves the key before the insert, so each
                // Firebird call uses up a generator value even if the insert then fails.
                String sql = "SELECT gen_id("+ID_GENERATOR_NAME+",1) FROM RDB$database";
                ResultSet rs = stmt.executeQuery(sql);
                if(rs.next()){
                    newId = rs.getInt(1);
                }
                sql = "insert into "+TABLE_NAME+" ("+TRANSACTION_LINE_DISCOUNT_ID+","+
                TRANSACTION_LINE_ID+","+DISCOUNT_SCHEME_ID+","+
                DISCOUNT_PERCENTAGE+","+DISCOUNT_AMOUNT+","+DISCOUNT_TYPE_DOMAIN_ID+","+
                DISCOUNT_REASON_DOMAIN_ID+","+DESCRIPTION+") ";
                sql += "values ("+newId+","+transactionLineId+","+discountSchemeId+","+
                discountPercentage+","+discountAmount+","+discountTypeDomainId+","+
                discountReasonDomainId+", ?)";
                PreparedStatement insertStmt = conn.prepareStatement(sql);
                try {
                    insertStmt.setString(1, discountReasonDesc);
                    insertStmt.executeUpdate();
                } finally {
                    insertStmt.close();
                }
            }
        } finally {
            if(stmt != null) {
                stmt.close();
            }
        }
        return newId;
    }

}
