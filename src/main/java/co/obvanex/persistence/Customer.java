/*
 * Reads and writes customer rows and the addresses linked to them through address_clsfn. Most work
 * is in static methods that take a JDBC Connection; instance methods fetch the connection from the
 * PersistenceManager and delegate to them. Instances also set up the table metadata used by
 * AbstractPersistenceObject, and the executeUpdate override re-stores a password column in
 * encrypted form after the base update runs. Some methods commit or roll back the connection they
 * are given, while add, the address helpers and addCustomerAndAddresses leave transaction control
 * to the caller. addCustomerAndAddresses ties these together: it finds a customer by external
 * reference, email or name, creates one with billing and shipping addresses if none is found, and
 * otherwise reuses or adds addresses.
 */
package co.obvanex.persistence;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Security;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.utils.data.DataTable;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.website.WebSite;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Table object for customer rows. Instances carry the table name, generator name, columns, labels
 * and primary key for the inherited row code. The static helpers build their own SQL against a
 * supplied Connection or PersistenceManager.
 */
public class Customer extends AbstractPersistenceObject
{
    /**
     * Table name used by the inherited row code; the static SQL in this class mostly spells the
     * table out as literal text instead.
     */
    public final static String TABLE_NAME = "customer";
    /**
     * Generator name read by add on Firebird connections to learn the id of the row it just
     * inserted.
     */
    public final static String ID_GENERATOR_NAME = "gen_customer_id";

    /**
     * Column names used both in the constructor's column lists and in SQL built here. VAT_EXEMPT
     * and DISCOUNT_PERCENTAGE also form the getRow keys, written as the table alias, a dot and the
     * column name.
     */
    public final static String CUSTOMER_ID = "customer_id";
    public final static String NAME = "name";
    public final static String EMAIL_ADDRESS = "email_address";
    /**
     * executeUpdate matches this name case-insensitively to find the value it must encrypt.
     */
    public final static String PASSWORD = "user_password";
    public final static String ACCOUNT_REF = "account_ref";
    public final static String BIO_ID = "bio_id";
    public final static String BIO_BLOB_STORAGE_ID = "bio_blob_storage_id";
    public final static String CUSTOMER_TYPE_DOMAIN_ID = "customer_type_domain_id";
    public final static String WEB_ACCESS_TYPE_DOMAIN_ID = "web_access_type_domain_id";
    public final static String GENDER = "gender";
    public final static String DOB = "dob";
    public final static String MARKETING_OPT_IN = "marketing_opt_in";
    public final static String MARKETING_SOURCE_DOMAIN_ID = "marketing_source_domain_id";
    public final static String CREDIT_LIMIT = "credit_limit";
    public final static String CREDIT_TERMS_DAYS = "credit_terms_days";
    public final static String VAT_EXEMPT = "vat_exempt";
    public final static String VAT_NUMBER = "vat_number";
    public final static String DISCOUNT_PERCENTAGE = "discount_percentage";
    public final static String VAT_CODE_DOMAIN_ID = "vat_code_domain_id";
    public final static int WEB_ACCESS_TYPES = 22;

    /**
     * Values stored in web_access_type_domain_id. The short add overload uses
     * WEB_ACCESS_TYPE_FULL, and the longer one concatenates whatever int it receives into its
     * INSERT.
     */
    public final static int WEB_ACCESS_TYPE_NONE =  1800;
    public final static int WEB_ACCESS_TYPE_NO_PRICES = 1805;
    public final static int WEB_ACCESS_TYPE_FULL =  1810;
    public final static int WEB_ACCESS_TYPE_FULL_ADMIN =  1815;

    public final static int CUSTOMER_TYPES = 45;

    public final static int CUSTOMER_TYPE_GENERAL_PUBLIC =  2100;
    public final static int CUSTOMER_TYPE_COMMERCIAL =  2110;

    public static final String UNREGISTERED_CUSTOMER_EMAIL_ADDRESS = null;

    public static final String CUSTOMER_LOYALTY_PREFIX = "CSTID";

    /**
     * Configures the inherited table metadata. The compatibility flags are static on
     * PersistenceManager, so every Customer built while a flag is set gets that layout, and the
     * 2_40_07 flag wins when both are set.
     */
    public Customer(PersistenceManager pm) throws Exception
    {
        super(pm);
        setTableName(TABLE_NAME);
        setIDGeneratorName(ID_GENERATOR_NAME);

        // The 2_40_07 layout has no BIO_BLOB_STORAGE_ID column. Its 18 columns otherwise follow
        // the default order, with VAT_CODE_DOMAIN_ID ahead of DISCOUNT_PERCENTAGE.
        if (PersistenceManager.website2_40_07CompatibilityMode)
        {
            String[] colList = {CUSTOMER_ID,
                                NAME,
                                EMAIL_ADDRESS,
                                PASSWORD,
                                ACCOUNT_REF,
                                BIO_ID,
                                CUSTOMER_TYPE_DOMAIN_ID,
                                WEB_ACCESS_TYPE_DOMAIN_ID,
                                GENDER,
                                DOB,
                                MARKETING_OPT_IN,
                                MARKETING_SOURCE_DOMAIN_ID,
                                CREDIT_LIMIT,
                                CREDIT_TERMS_DAYS,
                                VAT_EXEMPT,
                                VAT_NUMBER,
                                VAT_CODE_DOMAIN_ID,
                                DISCOUNT_PERCENTAGE};
                                
            setColumnList(colList);
            // Labels follow the column list entry for entry, 18 here. The three DomainVat keys sit
            // at VAT_EXEMPT, VAT_NUMBER and VAT_CODE_DOMAIN_ID, so adding or moving a column means
            // adding or moving its label at the same index.
            String[] colLabelList = {"Customer Id",
                                     "Name",
                                     "Email Address",
                                     "Password",
                                     "Account Ref",
                                     "Biometric Reading",
                                     "Customer Type",
                                     "Web Access Type",
                                     "Gender",
                                     "DOB", 
                                     "Marketing Opt-in",
                                     "Marketing Source",
                                     "Credit Limit",
                                     "Credit Terms",
                                     i18n.getInst().getString("DomainVat.5"),
                                     i18n.getInst().getString("DomainVat.3"),
                                     i18n.getInst().getString("DomainVat.4"),
                                     "Discount Percentage"};
            setColumnLabelsList(colLabelList);
        }
        else if (PersistenceManager.website3_02_01CompatibilityMode)
        {
            String[] colList = { CUSTOMER_ID,
                                 NAME,
                                 EMAIL_ADDRESS,
                                 PASSWORD,
                                 ACCOUNT_REF,
                                 BIO_ID,
                                 BIO_BLOB_STORAGE_ID,
                                 CUSTOMER_TYPE_DOMAIN_ID,
                                 WEB_ACCESS_TYPE_DOMAIN_ID,
                                 GENDER,
                                 DOB,
                                 MARKETING_OPT_IN,
                                 MARKETING_SOURCE_DOMAIN_ID,
                                 CREDIT_LIMIT,
                                 CREDIT_TERMS_DAYS,
                                 VAT_EXEMPT,
                                 VAT_NUMBER,
                                 DISCOUNT_PERCENTAGE
                                };

            setColumnList(colList);
            String[] colLabelList = {"Customer Id",
                                     "Name",
                                     "Email Address",
                                     "Password",
                                     "Account Ref",
                                     "Biometric Reading",
                                     "Biometric Reading Image Id",
                                     "Customer Type",
                                     "Web Access Type",
                                     "Gender",
                                     "DOB", 
                                     "Marketing Opt-in",
                                     "Marketing Source",
                                     "Credit Limit",
                                     "Credit Terms",
                                     i18n.getInst().getString("DomainVat.5"),
                                     i18n.getInst().getString("DomainVat.3"),
                                     "Discount Percentage"};
            setColumnLabelsList(colLabelList);
        }
        else
        {
            // Default layout: all 19 columns, with the label list below matching it one for one.
            String[] colList = { CUSTOMER_ID,
                                 NAME,
                                 EMAIL_ADDRESS,
                                 PASSWORD,
                                 ACCOUNT_REF,
                                 BIO_ID,
                                 BIO_BLOB_STORAGE_ID,
                                 CUSTOMER_TYPE_DOMAIN_ID,
                                 WEB_ACCESS_TYPE_DOMAIN_ID,
                                 GENDER,
                                 DOB,
                                 MARKETING_OPT_IN,
                                 MARKETING_SOURCE_DOMAIN_ID,
                                 CREDIT_LIMIT,
                                 CREDIT_TERMS_DAYS,
                                 VAT_EXEMPT,
                                 VAT_NUMBER,
                                 VAT_CODE_DOMAIN_ID,
                                 DISCOUNT_PERCENTAGE
                                };

            setColumnList(colList);
            String[] colLabelList = {"Customer Id",
                                     "Name",
                                     "Email Address",
                                     "Password",
                                     "Account Ref",
                                     "Biometric Reading",
                                     "Biometric Reading Image Id",
                                     "Customer Type",
                                     "Web Access Type",
                                     "Gender",
                                     "DOB", 
                                     "Marketing Opt-in",
                                     "Marketing Source",
                                     "Credit Limit",
                                     "Credit Terms",
                                     i18n.getInst().getString("DomainVat.5"),
                                     i18n.getInst().getString("DomainVat.3"),
                                     i18n.getInst().getString("DomainVat.4"),
                                     "Discount Percentage"};
            setColumnLabelsList(colLabelList);
        }
        // The key is the same in all three layouts and is set after the column list in each case.
        setPrimaryKeyColumnName(CUSTOMER_ID);
    }

    /**
     * @param data - a key-value pair
     * @return int
     * @throws SQLException
     *
     * @see co.obvanex.persistence.AbstractPersistenceObject#add(java.util.Hashtable)
     */
    @Override
    public int add(Hashtable data) throws SQLException
    {
        // Delegates unchanged to the base insert. Encrypting a password column is left to the
        // executeUpdate override below.
        return super.add(data);
    }

    /**
     * Creates a customer with WEB_ACCESS_TYPE_FULL. The password must already be encrypted,
     * because add stores the bytes exactly as given.
     */
    public static int add(Connection conn, String name, String emailAddress, byte[] password) throws Exception
    {
        return add(conn, name, emailAddress, password, Customer.WEB_ACCESS_TYPE_FULL);
    }

    /**
     * Inserts the row and returns its new id. name must be non-null because it is trimmed;
     * emailAddress may be null and is then stored as NULL. Two statements run and nothing is
     * committed, so the caller owns the transaction. Example: add(conn, " Ann ", null, pw,
     * WEB_ACCESS_TYPE_NO_PRICES) inserts Ann with no email and access type 1805, then writes pw to
     * that id.
     */
    public static int add(Connection conn, String name, String emailAddress, byte[] password, int websiteAccessDomainId) throws Exception
    {
        int newId = 0;
        String sql = "insert into customer (name,email_address,web_access_type_domain_id) ";
        // The access type is an int and is concatenated into the VALUES list; only name and email
        // are bound as parameters.
        sql += "values (?,?," + websiteAccessDomainId + ") ";

        boolean usingFirebird = PersistenceManager.isUsingFirebirdDriver(conn);
        // Firebird statements are prepared without the generated-keys flag. On that path the id is
        // fetched from the generator after the insert.
        PreparedStatement stmt = usingFirebird ? conn.prepareStatement(sql) : conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        try
        {
            stmt.setString(1, name.trim());
            stmt.setString(2, emailAddress != null ? emailAddress.trim() : null);
            if (!usingFirebird)
            {
                stmt.executeUpdate();
                ResultSet rs1 = stmt.getGeneratedKeys();
                // If the driver returns several key rows, the loop keeps the last. With no rows,
                // newId stays 0.
                while(rs1.next())
                {
                    newId = rs1.getInt(1);
                }
            }
            else
            {
                stmt.executeUpdate();
                // the generator is read on a plain statement: a prepared one takes no SQL of its own
                Statement stmt2 = conn.createStatement();
                // The id comes from getGeneratedId with the customer generator name. It runs on
                // the same connection, after the insert has executed.
                newId = getGeneratedId(stmt2, Customer.ID_GENERATOR_NAME, 0);
                stmt2.close();
                System.out.println("sql222200: " + sql);
                System.out.println("   newId: " + newId);
            }
        }
        finally
        {
            if (stmt != null) stmt.close();
        }

        //update password
        String sql1 = "update customer set user_password = ? where customer_id = " + newId;
        PreparedStatement stmt1 = conn.prepareStatement(sql1);
        try
        {
            // setBytes stores the bytes as passed. No encryption happens in this method.
            stmt1.setBytes(1,password);
            stmt1.executeUpdate();
        }
        finally
        {
            if (stmt1 != null) stmt1.close();
        }

        return newId;
    }

    public boolean isUniqueEmailAddress(String emailAddress) throws Exception
    {
        // Same check, on the manager's current connection.
        return Customer.isUniqueEmailAddress(getPersistenceManager().getConnection(),emailAddress);
    }

    /**
     * Returns true when no customer row has exactly this email address. The comparison is the
     * database's own equality, with no trimming or case folding here. A null address binds SQL
     * NULL, which equals nothing, so the result is true.
     */
    public static boolean isUniqueEmailAddress(Connection conn, String emailAddress) throws Exception
    {
        boolean retVal = true;
        PreparedStatement stmt = null;
        try
        {
            stmt = conn.prepareStatement("select email_address from customer where email_address = ?");
            stmt.setString(1, emailAddress);
            ResultSet rs = stmt.executeQuery();
            // One matching row is enough to report the address as taken.
            if (rs.next())
            {
                retVal = false;
            }
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            // Closing the statement also closes the ResultSet it produced, as JDBC specifies.
            if (stmt != null) stmt.close();
        }
        return retVal;
    }

    /**
     * @param sql - the sql that has just been executed to update the data
     * @param stmt - a statement object to allow further actions
     * @param cols - the columns that were used to update the data
     * @param values - the values that were used to update the data
     * @param newId - the id of the data that has just been added e.g. the customer_id if adding a customer
     * @throws SQLException
     *
     * @see co.obvanex.persistence.AbstractPersistenceObject#executeUpdate(java.lang.String, java.sql.Statement, java.lang.Object[], java.lang.Object[], int)
     */
    @Override
    public void executeUpdate(String sql, Statement stmt, Object[] cols, Object[] values, int newId) throws SQLException
    {
        // The base update runs first, so the row already holds the raw column values. The password
        // is then overwritten by a separate UPDATE carrying its encrypted form.
        super.executeUpdate(sql,stmt,cols,values,newId);

        int passwordAtCol = -1;

        // cols and values are parallel arrays. If the password column appears more than once, the
        // last index wins.
        for (int i = 0; i < cols.length; i++)
        {
            // Appending "" lets a non-String column entry compare by its text; null entries are
            // skipped.
            if (cols[i] != null && (cols[i] + "").equalsIgnoreCase(Customer.PASSWORD))
            {
                passwordAtCol = i;
            }
        }

        // Acts only when a password column was part of this update; otherwise the base result
        // stands unchanged.
        if (passwordAtCol > -1)
        {
            //resave the password to encrypt it
            sql = "update customer set user_password = ? where customer_id = " + newId;
            PreparedStatement ps = null;
            try
            {
                // The connection comes from the statement the base class used, so the re-save runs
                // on the same connection and in the same transaction.
                ps = stmt.getConnection().prepareStatement(sql);
                try
                {
                    // The value goes through StringHelper.removeSingleQuotes before
                    // WebSite.encryptPassword, because values in the data arrive quoted as SQL
                    // text. A null value becomes the text null.
                    byte[] encPassword = WebSite.encryptPassword(StringHelper.removeSingleQuotes(values[passwordAtCol] + ""));
                    ps.setBytes(1,encPassword);
                }
                catch (SQLException e)
                {
                    // SQL errors propagate to the caller. Any other exception from encryption is
                    // only printed.
                    throw e;
                }
                catch (Exception e)
                {

                    e.printStackTrace();
                }

                ps.execute();
            }
            finally
            {
                if (ps != null) ps.close();
            }
        }
    }

    /**
     * Returns total spend, account balance and loyalty points as BigDecimal, BigDecimal and Long.
     * The Triplet order differs from the order the query selects the two amounts. Ids of 1 or less
     * get three zeros without a database call.
     */
    public Triplet getAccountDetails(int primaryKeyId)
    {
        //get the customers current account balance
        double totalSpend = 0;
        double accountBalance = 0;
        long loyaltyPoints = 0;

        if (primaryKeyId > 1)
        {
            // Reads the first row of sp_customer_statement for this customer, filtered again by
            // customer_id. The procedure's second argument is fixed at 1.
            String sql = "select cs.total_balance, cs.total_spend from sp_customer_statement(" + primaryKeyId + ",1) cs where cs.customer_id =" + primaryKeyId;

            Statement stmt = null;
            try
            {
                stmt  = getPersistenceManager().getConnection().createStatement();
                ResultSet rs = stmt.executeQuery(sql);

                // With no row both amounts stay 0, and a SQL NULL also reads as 0 through
                // getDouble.
                if (rs.next())
                {
                    accountBalance = rs.getDouble(1);
                    totalSpend = rs.getDouble(2);
                }
            }
            catch (SQLException e)
            {
                // A failed statement query is logged, and the loyalty lookup still runs, so
                // callers can get points alongside zero amounts.
                ExceptionManager.writeToErrorLog(e);
                e.printStackTrace();
            }
            finally
            {
                if (stmt != null)
                {
                    try
                    {
                        stmt.close();
                    }
                    catch (SQLException e) {
                    }
                }
            }

            try
            {
                // Points come from the customer site on the manager's connection. An SQL failure
                // there is logged and leaves the points at 0.
                loyaltyPoints = getPersistenceManager().getCustomerSite().
                    getCurrentPointsBalance(getPersistenceManager().getConnection(),primaryKeyId);
            }
            catch (SQLException e)
            {
                ExceptionManager.writeToErrorLog(e);
            }
        }

        // new BigDecimal(double) keeps the exact binary value of the double. An amount such as 0.1
        // therefore comes back with a long tail of digits rather than scale 1.
        return new Triplet(new BigDecimal(totalSpend),new BigDecimal(accountBalance),new Long(loyaltyPoints));
    }

    public boolean isCustomerVatExempt(int customerId)
    {
        // Instance form of the static lookup below, using this object's manager.
        return Customer.isCustomerVatExempt(getPersistenceManager(),customerId);
    }

    /**
     * Reads through the generic getRow of the manager's Customer table. True only when the value's
     * string form is exactly 1. A missing key gives the text null and so false. Ids of 0 or below
     * return false without a query.
     */
    public static boolean isCustomerVatExempt(PersistenceManager pm, int customerId)
    {
        boolean vatExempt = false;
        if (customerId > 0)
        {
            try
            {
                Hashtable custRow = pm.getCustomer().getRow(customerId);
                // The key is built the same way getRow builds its keys: the table alias, a dot and
                // vat_exempt.
                vatExempt = (custRow.get(pm.getCustomer().getAlias() + "." + Customer.VAT_EXEMPT) + "").equals("1");
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
        return vatExempt;
    }

    /**
     * Direct-SQL variant with no check on the id; an id with no row returns false. It commits on
     * success and rolls back on failure, which also ends any work the caller had pending on conn.
     */
    public static boolean isCustomerVatExempt(Connection conn, int customerId)
    {
        boolean vatExempt = false;
        Statement stmt = null;
        try
        {
            try
            {
                stmt = conn.createStatement();
                String sql = "select vat_exempt from customer where customer_id = " + customerId;
                ResultSet rs = stmt.executeQuery(sql);
                // customer_id is the primary key, so at most one row comes back. A NULL vat_exempt
                // reads as 0, which means false.
                while (rs.next())
                {
                    vatExempt = rs.getInt(1) == 1;
                }
                conn.commit();
            }
            catch (Exception e)
            {
                // Failures are rolled back, logged and reported as false, so a caller cannot tell
                // an error from a customer who is not exempt.
                try
                {
                    conn.rollback();
                }
                catch (SQLException e1) {
                }

                ExceptionManager.writeToErrorLog(e);
            }
        }
        finally
        {
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (SQLException e)
                {
                }
            }
        }
        return vatExempt;
    }

    public int getCustomerDiscountPercentage(int customerId)
    {
        // Returns the int form from the getRow-based variant; the Connection overload returns a
        // float instead.
        return Customer.getCustomerDiscountPercentage(getPersistenceManager(),customerId);
    }

    /**
     * The value must be a Number and is truncated by intValue, so 12.75 becomes 12. A null value,
     * a missing key or a non-positive id gives 0.
     */
    public static int getCustomerDiscountPercentage(PersistenceManager pm, int customerId)
    {
            int discount = 0;
            if (customerId > 0)
            {
                try
                {
                    Hashtable custRow = pm.getCustomer().getRow(customerId);
                    Object obj = custRow.get(pm.getCustomer().getAlias() + "." + Customer.DISCOUNT_PERCENTAGE);
                    if (obj != null)
                    {
                        // A value that is not a Number would fail this cast; only SQLException is
                        // caught here.
                        discount = ((Number)obj).intValue();
                    }
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                }
            }
            return discount;
    }

    /**
     * Returns the stored percentage as a float without truncation, so 12.75 stays 12.75. It
     * returns 0 for no row, a NULL column or an error. Like the VAT variant, it commits or rolls
     * back conn.
     */
    public static float getCustomerDiscountPercentage(Connection conn, int customerId)
    {
        float discount = 0.0f;
        Statement stmt = null;
        try
        {
            try
            {
                stmt = conn.createStatement();
                String sql = "select discount_percentage from customer where customer_id = " + customerId;
                ResultSet rs = stmt.executeQuery(sql);
                while (rs.next())
                {
                    discount = rs.getFloat(1);
                }
                conn.commit();
            }
            catch (Exception e)
            {
                try
                {
                    conn.rollback();
                }
                catch (SQLException e1) {
                }

                ExceptionManager.writeToErrorLog(e);
            }
        }
        finally
        {
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (SQLException e)
                {
                }
            }
        }
        return discount;
    }

    public String getCustomerName(int customerId) throws Exception
    {
        // Uses the manager's current connection.
        return getCustomerName(getPersistenceManager().getConnection(), customerId);
    }

    /**
     * Selects the name by primary key, with the id concatenated into the text. Errors propagate
     * after the statement is closed.
     */
    public static String getCustomerName(Connection conn, int customerId) throws Exception
    {
        String customerName = null;
        Statement stmt = null;
        try
        {
            stmt = conn.createStatement();
            String sql = "select " + Customer.NAME + " from " + Customer.TABLE_NAME + " where " + Customer.CUSTOMER_ID + " = " + customerId;
            ResultSet rs = stmt.executeQuery(sql);
            if (rs.next())
            {
                customerName = rs.getString(1);
            }
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            if (stmt != null) stmt.close();
        }
        // The stored name is passed through replaceHtmlCode before it is returned. When no row
        // matched, that call receives null.
        return replaceHtmlCode(customerName);
    }

    public String getAccountRef(int customerId) throws Exception
    {
        return getAccountRef(getPersistenceManager().getConnection(),customerId);
    }

    /**
     * Returns the first row's account_ref, or null when no row exists or the column is NULL.
     * Errors propagate to the caller.
     */
    public static String getAccountRef(Connection conn, int customerId) throws Exception
    {
        String accountRef = null;
        Statement stmt = null;
        try
        {
            stmt = conn.createStatement();
            String sql = "select account_ref from customer where customer_id = " + customerId;
            ResultSet rs = stmt.executeQuery(sql);
            if (rs.next())
            {
                accountRef = rs.getString(1);
            }
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            if (stmt != null) stmt.close();
        }
        return accountRef;
    }

    public void forceCustomerUpdate(int customerId)
    {
        // Forwards to the static form on the manager's current connection.
        Customer.forceCustomerUpdate(getPersistenceManager().getConnection(),customerId);
    }

    /**
     * Sets customer_id to its own value. No data changes, but the statement is still an UPDATE of
     * that row, so row-level update triggers on customer fire. Commits on success; on failure it
     * rolls back and logs without throwing.
     */
    public static void forceCustomerUpdate(Connection conn, int customerId)
    {
        Statement stmt = null;
        try
        {
            try
            {
                stmt = conn.createStatement();
                String sql = "update customer set customer_id = " + customerId + " where customer_id =" + customerId;
                stmt.executeUpdate(sql);
                conn.commit();
            }
            catch (Exception e)
            {
                try
                {
                    conn.rollback();
                }
                catch (SQLException e1) {
                }

                ExceptionManager.writeToErrorLog(e);
            }
        }
        finally
        {
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (SQLException e)
                {
                }
            }
        }
    }

    /**
     * Updates name, email and password independently. A null, blank or null-text argument leaves
     * that column unchanged. Nothing is thrown; failures are rolled back and logged.
     */
    public static void updateRegistrationDetails(Connection conn, int customerId, String name, String emailAddress, String password)
    {
        try
        {
            // The check trims, but the stored value is the untrimmed original, so " Ann " is saved
            // with its spaces. The word null in any case counts as absent.
            if (name != null && !name.trim().equals("") && !name.trim().equalsIgnoreCase("null"))
            {
                String sql = "update customer set name=? where customer_id =" + customerId;
                PreparedStatement ps = conn.prepareStatement(sql);
                try
                {
                    ps.setString(1,name);
                    ps.executeUpdate();
                }
                finally
                {
                    ps.close();
                }
            }

            if (emailAddress != null && !emailAddress.trim().equals("") && !emailAddress.trim().equalsIgnoreCase("null"))
            {
                String sql = "update customer set email_address=? where customer_id =" + customerId;
                PreparedStatement ps = conn.prepareStatement(sql);
                try
                {
                    ps.setString(1,emailAddress);
                    ps.executeUpdate();
                }
                finally
                {
                    ps.close();
                }
            }

            // Name and email are committed before the password step. A failure while encrypting or
            // saving the password therefore rolls back only that step.
            conn.commit();

            if (password != null && !password.trim().equals("") && !password.trim().equalsIgnoreCase("null"))
            {
                // Plain text is encrypted here with WebSite.encryptPassword, unlike add, which
                // expects bytes that are already encrypted.
                byte[] encryptedPassword = WebSite.encryptPassword(password);
                String sql1 = "update customer set user_password = ? where customer_id = " + customerId;
                PreparedStatement stmt1 = conn.prepareStatement(sql1);
                try
                {
                    stmt1.setBytes(1,encryptedPassword);
                    stmt1.executeUpdate();
                }
                finally
                {
                    if (stmt1 != null) stmt1.close();
                }
            }

            // Second commit covers the password update; when no password was given it commits
            // nothing new.
            conn.commit();
        }
        catch (Exception e)
        {
            try
            {
                conn.rollback();
            }
            catch (SQLException e1) {
            }

            ExceptionManager.writeToErrorLog(e);
        }
    }

    /**
     * Runs up to three updates, each committed on its own: gender and marketing fields, then the
     * billing address telephone, then date of birth. A failure in the date step is swallowed, so
     * the earlier steps stay committed.
     */
    public static void updateRegistrationInfo(Connection conn, int customerId, int billingAddressId, String telephone, String gender, String dob1, String dob2, String dob3, String marketingsource, String optin)
    {
        try
        {
            int marketingsourceId = 0;
            // Appending "" turns null into the text null, so isNumber always receives a string.
            // Anything non-numeric, or too large for an int such as 99999999999, leaves the id at
            // 0.
            if (StringHelper.isNumber(marketingsource+""))
            {
                try
                {
                    marketingsourceId = Integer.parseInt(marketingsource);
                }
                catch (Exception nfe)
                {
                    marketingsourceId = 0;
                }
            }

            int marketingOptInId = 0;
            // The opt-in value follows the same rule: anything that does not parse as an int
            // becomes 0.
            if (StringHelper.isNumber(optin+""))
            {
                try
                {
                    marketingOptInId = Integer.parseInt(optin);
                }
                catch (Exception nfe)
                {
                    marketingOptInId = 0;
                }
            }

            // The two ids are ints and are concatenated into the SQL. Gender is bound as a
            // parameter, so a null gender stores NULL.
            String sql = "update customer " +
            "set gender=?, " +
               "marketing_source_domain_id"  + "=" + marketingsourceId + "," +
               "marketing_opt_in"  + "=" + marketingOptInId +
            " where customer_id =" + customerId;

            PreparedStatement ps = conn.prepareStatement(sql);
            try
            {
                ps.setString(1,gender);
                ps.executeUpdate();
            }
            finally
            {
                ps.close();
            }

            conn.commit();

            // The telephone is written only when a billing address id above 0 is given; otherwise
            // the address table is not touched.
            if (billingAddressId > 0)
            {
                sql = "update address " +
                      "set telephone=? " +
                      "where address_id =" + billingAddressId;

                PreparedStatement addressPs = conn.prepareStatement(sql);
                try
                {
                    addressPs.setString(1,telephone);
                    addressPs.executeUpdate();
                }
                finally
                {
                    addressPs.close();
                }

                conn.commit();
            }

            Date dob = null;
            try
            {
                // The three parts are joined as day/month/year for the dd/MM/yy pattern.
                // SimpleDateFormat is lenient by default, so a month of 13 rolls into the next
                // year, and a year with more than two digits is taken literally.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
                dob = sdf.parse(dob1 + "/" + dob2 + "/" + dob3);

                //update dob
                String sql1 = "update customer set dob = ? where customer_id = " + customerId;
                PreparedStatement stmt1 = conn.prepareStatement(sql1);
                try
                {
                    // The parsed java.util.Date is converted to java.sql.Date by its millisecond
                    // value.
                    stmt1.setDate(1, new java.sql.Date(dob.getTime()));
                    stmt1.executeUpdate();
                }
                finally
                {
                    if (stmt1 != null) stmt1.close();
                }

                // A null part puts the text null into the string, which fails to parse. That
                // error, and any failure of this update, is ignored without logging.
                conn.commit();
            }
            catch (Exception e) {
            }
        }
        catch (Exception e)
        {
            try
            {
                // Errors from the first two steps are rolled back and logged, not thrown.
                conn.rollback();
            }
            catch (SQLException e1) {
            }

            ExceptionManager.writeToErrorLog(e);
        }
    }

    public static int getAddressId(Connection conn, int customerId, int addressClsfnDomainId, int addressTypeDomainId) throws Exception
    {
        // Overload with no text match: returns the first linked address of the given
        // classification and type.
        return getAddressId(conn,customerId,addressClsfnDomainId,addressTypeDomainId,null);
    }



    public static int getAddressId(Connection conn, int customerId, int addressClsfnDomainId, int addressTypeDomainId, String matchText) throws Exception
    {
        int addressId = 0;
        Statement stmt = null;
        try
        {
            stmt = conn.createStatement();

            if (matchText != null)
            {
                // Under standard SQL concatenation, a NULL in any of the three lines makes the
                // joined value NULL, so the null check below skips that address.
                String sql = "select a.address_id, a.address_line1||a.address_line2||a.address_line3 from address a inner join address_clsfn ac on ac.address_id = a.address_id where ac.object_id = " + customerId + " and ac.address_clsfn_domain_id = " + addressClsfnDomainId + " and ac.address_type_domain_id = " + addressTypeDomainId;
                ResultSet rs = stmt.executeQuery(sql);
                while (rs.next())
                {
                    String first3AddressLines = rs.getString(2);
                    if (first3AddressLines != null)
                    {
                        // An empty matchText is found at index 0 of any non-null joined value, so
                        // it selects the first such address.
                        if (first3AddressLines.toLowerCase().indexOf(matchText.toLowerCase()) > -1)
                        {
                            addressId = rs.getInt(1);
                            break;
                        }
                    }
                }
            }
            else
            {
                // Without matchText, the first row the database returns is taken. No ORDER BY is
                // given, so with several addresses the choice is not fixed.
                String sql = "select address_id from address_clsfn where object_id = " + customerId + " and address_clsfn_domain_id = " + addressClsfnDomainId + " and address_type_domain_id = " + addressTypeDomainId;
                ResultSet rs = stmt.executeQuery(sql);
                if (rs.next())
                {
                    addressId = rs.getInt(1);
                }
            }
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            if (stmt != null) stmt.close();
        }
        return addressId;
    }

    public int getCustomerId(String emailAddress) throws Exception
    {
        // Looks up by email on the manager's current connection.
        return Customer.getCustomerId(getPersistenceManager().getConnection(), emailAddress);
    }

    /**
     * Unwraps a value written as an SQL string literal so it can be bound as a parameter. The
     * surrounding quotes are removed and doubled quotes inside are halved, so 'AB''C' becomes
     * AB'C. Null, values shorter than two characters and unquoted values are returned unchanged,
     * so 'ABC' and ABC both bind as ABC.
     */
    private static String sqlLiteralValue(String value)
    {
        if (value != null && value.length() >= 2 && value.startsWith("'") && value.endsWith("'"))
        {
            return value.substring(1, value.length() - 1).replace("''", "'");
        }
        return value;
    }

    /**
     * Returns the first customer with this account_ref, or 0. The reference may be passed quoted
     * or bare.
     */
    public static int getCustomerIdByAccountRef(Connection conn, String accountRef) throws Exception
    {
        int customerId = 0;
        PreparedStatement stmt = null;
        try
        {
            String sql = "select " + Customer.CUSTOMER_ID + " from " + Customer.TABLE_NAME + " where " + Customer.ACCOUNT_REF + " = ?";
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, sqlLiteralValue(accountRef));
            ResultSet rs = stmt.executeQuery();
            if (rs.next())
            {
                customerId = rs.getInt(1);
            }
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            if (stmt != null) stmt.close();
        }
        return customerId;
    }

    /**
     * Returns the first customer id with exactly this email, or 0 if none.
     * getCustomerIdsWithSameEmail returns every match instead.
     */
    public static int getCustomerId(Connection conn, String emailAddress) throws Exception
    {
        int customerId = 0;
        PreparedStatement stmt = null;
        try
        {
            String sql = "select " + Customer.CUSTOMER_ID + " from " + Customer.TABLE_NAME + " where " + Customer.EMAIL_ADDRESS + " = ?";
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, emailAddress);
            ResultSet rs = stmt.executeQuery();
            if (rs.next())
            {
                customerId = rs.getInt(1);
            }
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            if (stmt != null) stmt.close();
        }
        return customerId;
    }

    /**
     * Returns the first customer whose bio_id equals bioId exactly, or 0 if none; errors
     * propagate.
     */
    public static int getCustomerIdUsingBiometric(Connection conn, String bioId) throws Exception
    {
        int customerId = 0;
        PreparedStatement stmt = null;
        try
        {
            String sql = "select " + Customer.CUSTOMER_ID + " from " + Customer.TABLE_NAME + " where " + Customer.BIO_ID + " = ?";
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, bioId);
            ResultSet rs = stmt.executeQuery();
            if (rs.next())
            {
                customerId = rs.getInt(1);
            }
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            if (stmt != null) stmt.close();
        }
        return customerId;
    }


    /**
     * Returns special_instructions of the first address linked to the customer with the
     * classification and type ids fixed in the join. It returns an empty string when no row
     * matches, and null when the column is NULL.
     */
    public static String getSpecialInstructions(Connection conn, int customerId) throws Exception
    {
        String specialInstructions = "";
        Statement stmt = null;
        try
        {
            stmt = conn.createStatement();
            String sql = "SELECT a.special_instructions FROM address a inner join address_clsfn ac on ac.address_id = a.address_id  and ac.address_type_domain_id = 1052 and ac.address_clsfn_domain_id = 1071 where ac.object_id = " + customerId;
            ResultSet rs = stmt.executeQuery(sql);
            if (rs.next())
            {
                specialInstructions = rs.getString(1);
            }
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            if (stmt != null) stmt.close();
        }
        return specialInstructions;
    }

    public DataTable getCustomersByAccountReference(String accountRef) throws Exception
    {
        try
        {
            // The query is built as text, so quotes in the reference are doubled: AB'C becomes
            // 'AB''C' in the WHERE clause.
            String accountRefLiteral = accountRef != null ? accountRef.replace("'", "''") : null;
            String sql = "select " + Customer.CUSTOMER_ID + ", " + Customer.NAME + ", " + Customer.BIO_ID + " from " + TABLE_NAME + " where " + ACCOUNT_REF + " = '" + accountRefLiteral + "' order by " + Customer.NAME;

            // DataTable runs the query on the manager's connection. The rows hold id, name and
            // bio_id, ordered by name.
            DataTable dtReturn = new DataTable   (
                            sql,
                            getPersistenceManager().getConnection());

            return dtReturn;
        }
        catch (Exception e)
        {
          // Errors are rethrown unchanged.
          throw e;
        }
    }

    /**
     * Adds a new address only when addressLine1 has non-blank text; otherwise the billing address
     * id is reused. Either way, the resulting id is linked to the customer as a delivery address
     * and returned.
     */
    public static int addShippingAddressToCustomer(
                                          PersistenceManager pm,
                                          Connection conn,
                                          int customerId,
                                          String shippingContact,
                                          String addressLine1,
                                          String addressLine2,
                                          String addressLine3,
                                          String shippingState,
                                          String shippingCountry,
                                          String shippingPostCode,
                                          int billingAddressId) throws SQLException
    {
        int shippingAddressId = billingAddressId;

        if (addressLine1 != null && !addressLine1.trim().equals(""))
        {
            //saved alias shipping address
            Hashtable shippingAddressData = new Hashtable();

            // Each value is wrapped in single quotes as SQL literal text. A null argument becomes
            // the quoted text null.
            shippingAddressData.put("contact","'" + shippingContact + "'");
            shippingAddressData.put("address_line1","'" + addressLine1 + "'");
            shippingAddressData.put("address_line2","'" + addressLine2 + "'");
            shippingAddressData.put("address_line3","'" + addressLine3 + "'");
            shippingAddressData.put("county","'" + shippingState + "'");
            shippingAddressData.put("country","'" + shippingCountry + "'");
            shippingAddressData.put("post_code","'" + shippingPostCode + "'");

            // The address insert runs on the caller's connection, and nothing is committed here.
            shippingAddressId = pm.getAddress().add(conn,shippingAddressData);
        }

        //associate shipping address to customer
        pm.getAddressClsfn().add(conn,
                                    customerId,
                                    shippingAddressId,
                                    AddressClsfn.ADDRESS_TYPE_DELIVERY,
                                    AddressClsfn.ADDRESS_CLSFN_CUSTOMER_ADDRESS);

        // Returns either the new address id or the billing id, whichever was linked as delivery.
        return shippingAddressId;
    }

    /**
     * Always inserts a new address from the arguments and links it to the customer as the billing
     * address. Returns the new address id.
     */
    public static int addBillingAddressToCustomer(
                                          PersistenceManager pm,
                                          Connection conn,
                                          int customerId,
                                          String primaryContactName,
                                          String primaryContactEmailAddress,
                                          String addressLine1,
                                          String addressLine2,
                                          String addressLine3,
                                          String billingState,
                                          String billingCountry,
                                          String billingPostCode,
                                          String accountPhone) throws SQLException
    {
        //saved alias billing address
        Hashtable billingAddressData = new Hashtable();

        // Values are stored quoted, in the same form the shipping helper uses. Unlike shipping,
        // billing also records the contact's email and telephone.
        billingAddressData.put("address_line1","'" + addressLine1 + "'");
        billingAddressData.put("address_line2","'" + addressLine2 + "'");
        billingAddressData.put("address_line3","'" + addressLine3 + "'");
        billingAddressData.put("county","'" + billingState + "'");
        billingAddressData.put("country","'" + billingCountry + "'");
        billingAddressData.put("post_code","'" + billingPostCode + "'");
        billingAddressData.put("email_address","'" + primaryContactEmailAddress + "'");
        billingAddressData.put("telephone","'" + accountPhone + "'");
        billingAddressData.put("contact","'" + primaryContactName + "'");

        int billingAddressId = pm.getAddress().add(conn,billingAddressData);

        //associate billing address to customer
        pm.getAddressClsfn().add(conn,
                                    customerId,
                                    billingAddressId,
                                    AddressClsfn.ADDRESS_TYPE_BILLING,
                                    AddressClsfn.ADDRESS_CLSFN_CUSTOMER_ADDRESS);
        // The link is made before returning, so a caller never receives an unlinked billing id.
        return billingAddressId;
    }

    public static Triplet addCustomerAndAddresses(PersistenceManager pm,
	                                                String accountName, //name
	                                                boolean accountTaxExempt,
	                                                String contactEmailAddresses,
	                                                String primaryContactName,
		                                            String primaryContactEmailAddress,
		                                            String billingStreet,
		                                            String billingCity,
		                                            String billingState,
		                                            String billingCountry,
		                                            String billingPostCode,
		                                            String accountPhone,
		                                            String shippingContact,
		                                            String shippingStreet,
		                                            String shippingCity,
		                                            String shippingState,
		                                            String shippingCountry,
		                                            String shippingPostCode,
                                                    String sageRef
                                                )
    {
        return addCustomerAndAddresses(pm,
                                        accountName,
	                                    accountTaxExempt,
	                                    contactEmailAddresses,
	                                    primaryContactName,
		                                primaryContactEmailAddress,
		                                billingStreet,
		                                billingCity,
		                                "",      //billingAddressLine3,
		                                billingState,
		                                billingCountry,
		                                billingPostCode,
		                                accountPhone,
		                                shippingContact,
		                                shippingStreet,
		                                shippingCity,
		                                "",     //shippingAddressLine3,
		                                shippingState,
		                                shippingCountry,
		                                shippingPostCode,
                                        null,
                                        null,
                                        sageRef);
    }

    /**
     * Finds or creates a customer and returns customer, billing address and shipping address ids.
     * Nothing here commits, so the writes join the manager's connection's transaction.
     */
    public static Triplet addCustomerAndAddresses(PersistenceManager pm,
	                                                String accountName, //name
	                                                boolean accountTaxExempt,
	                                                String contactEmailAddresses,
	                                                String primaryContactName,
		                                            String primaryContactEmailAddress,
		                                            String billingAddressLine1,
		                                            String billingAddressLine2,
		                                            String billingAddressLine3,
		                                            String billingState,
		                                            String billingCountry,
		                                            String billingPostCode,
		                                            String accountPhone,
		                                            String shippingContact,
		                                            String shippingAddressLine1,
		                                            String shippingAddressLine2,
		                                            String shippingAddressLine3,
		                                            String shippingState,
		                                            String shippingCountry,
		                                            String shippingPostCode,
                                                    String matchBillingAddressTextOrCreateNew,
                                                    String matchShippingAddressTextOrCreateNew,
                                                    String sageRef
                                                )
    {
        // Set debug to true to print the lookup stages and the generated UPDATE text.
        boolean debug = false;
        int customerId = 0;
        int billingAddressId = 0;
        int shippingAddressId = 0;

        // Quotes are removed because the name is later embedded as literal text in UPDATE
        // statements. This runs before the try block, so a null accountName throws a
        // NullPointerException out to the caller.
        accountName = accountName.replace("'","");

        Statement stmt = null;
        try
        {
            Connection conn =  pm.getConnection();

            stmt = conn.createStatement();

            if (debug) System.out.println("stage1: contactEmailAddresses: " + contactEmailAddresses);

            //look the customer up by external reference, or else by contact email address or name;
            //if no customer is found then create a new one

            String existingAccountName = "";

            // sageRef takes precedence. When it is given, only the external_ref lookup runs, and
            // no email or name lookup follows, even if that lookup finds nothing.
            if (sageRef != null)
            {
                String sql = "select c.customer_id, c.name from customer c " +
                             "inner join external_ref er on er.object_id = c.customer_id " +
                             "where er.ext_account_ref = ? and " +
                             "er.object_type_domain_id = " + 1071;

                PreparedStatement sagePs = conn.prepareStatement(sql);
                try
                {
                    sagePs.setString(1, sageRef);
                    ResultSet rs = sagePs.executeQuery();
                    // Only the first matching row is used; its stored name is kept to decide later
                    // whether a rename is needed.
                    if (rs.next())
                    {
                        customerId = rs.getInt(1);
                        existingAccountName = rs.getString(2);
                    }
                }
                finally
                {
                    sagePs.close();
                }
            }
            else if (contactEmailAddresses != null)
            {
                // Items are split on commas without trimming, so a space after a comma stays part
                // of the address compared. Each item is unwrapped with sqlLiteralValue first.
                String[] contactEmailAddressesArray = contactEmailAddresses.split(",");

                for (String contactEmailAddress : contactEmailAddressesArray)
                {
                    String emailValue = sqlLiteralValue(contactEmailAddress);

                    // Each query also matches the account name case-insensitively through UPPER. A
                    // name match can therefore be found on the first item, whatever its email.
                    String sql = "select c.customer_id, c.name from customer c where c.email_address = ? or UPPER(c.name) = ?";

                    System.out.println("sql3300: " + sql);
                    PreparedStatement emailPs = conn.prepareStatement(sql);
                    try
                    {
                        emailPs.setString(1, emailValue);
                        emailPs.setString(2, accountName.toUpperCase());
                        ResultSet rs = emailPs.executeQuery();
                        if (rs.next())
                        {
                            customerId = rs.getInt(1);
                            existingAccountName = rs.getString(2);
                        }
                    }
                    finally
                    {
                        emailPs.close();
                    }

                    // Stops at the first item that yields a customer; later addresses are not
                    // checked.
                    if (customerId > 0)
                    {
                        break;
                    }
                }
            }

            if (debug) System.out.println("stage1: customerId: " + customerId);

            if (customerId == 0)
            {
                //new customer
                byte[] userPassword = Security.encrypt("DEFAULT_PASSWORD_PLACEHOLDER".getBytes());
                // New customers get a fixed string encrypted with Security.encrypt as their
                // password; add stores those bytes unchanged.
                customerId = add(conn, accountName, primaryContactEmailAddress, userPassword);

                if (debug) System.out.println("stage2: customerId: " + customerId);

                //update account reference number
                int vatCodeDomainId = Domain.VAT_CODE_T1;
                // Tax-exempt accounts get vat_exempt 1 and VAT code T0; all others get 0 and T1.
                int taxExempt = 0;
                if (accountTaxExempt)
                {
                    vatCodeDomainId = Domain.VAT_CODE_T0;
                    taxExempt = 1;
                }

                // Account ref and VAT fields are set only when add returned a real id, but the
                // addresses below are added even when it did not.
                if (customerId > 0)
                {
                    // The reference comes from pm.getNextCode().getNextNumber with fixed arguments
                    // and is concatenated into the UPDATE as a quoted literal.
                    String accRef = pm.getNextCode().getNextNumber(2,true);
                    String sql = "update customer set account_ref = '" + accRef + "', vat_exempt = " + taxExempt + ", vat_code_domain_id = " + vatCodeDomainId + " where customer_id = " + customerId;

                    if (debug) System.out.println("sql2000: " + sql);
                    stmt.executeUpdate(sql);
                }

                billingAddressId = addBillingAddressToCustomer(pm, conn,
                                                               customerId,
                                                               primaryContactName,
                                                               primaryContactEmailAddress,
                                                               billingAddressLine1,
		                                                       billingAddressLine2,
		                                                       billingAddressLine3,
                                                               billingState,
                                                               billingCountry,
                                                               billingPostCode,
                                                               accountPhone);

                shippingAddressId = addShippingAddressToCustomer(pm, conn,
                                                                 customerId,
                                                                 shippingContact,
                                                                 shippingAddressLine1,
		                                                         shippingAddressLine2,
		                                                         shippingAddressLine3,
                                                                 shippingState,
                                                                 shippingCountry,
                                                                 shippingPostCode,
                                                                 billingAddressId);

                // Only new customers get an external reference record here; customers found by
                // email or name gain none.
                if (sageRef != null)
                {
                    ExternalRef.addExternalRecord(conn, customerId, sageRef, ExternalRef.OBJECT_TYPE_CUSTOMER);
                }
            }
            else
            {
                //amend customer record updating the name
                //leave tax exempt as is

                if (!existingAccountName.equals(accountName))
                {
                    // Runs only when the stored name differs exactly, case included. A customer
                    // found through UPPER(name) with different casing is still renamed to the
                    // given form.
                    String sql = "update customer set name = '" + accountName + "' where customer_id = " + customerId;
                    if (debug) System.out.println("sql2000: " + sql);
                    stmt.executeUpdate(sql);
                }

                //billing address
                billingAddressId = getAddressId(conn, customerId,
                                                AddressClsfn.ADDRESS_CLSFN_CUSTOMER_ADDRESS,
                                                AddressClsfn.ADDRESS_TYPE_BILLING,
                                                matchBillingAddressTextOrCreateNew);

                if (billingAddressId == 0)
                {
                    billingAddressId = addBillingAddressToCustomer(pm, conn,
                                                                   customerId,
                                                                   primaryContactName,
                                                                   primaryContactEmailAddress,
                                                                   billingAddressLine1,
		                                                           billingAddressLine2,
		                                                           billingAddressLine3,
                                                                   billingState,
                                                                   billingCountry,
                                                                   billingPostCode,
                                                                   accountPhone);
                }

                //shipping address
                shippingAddressId = getAddressId(conn, customerId,
                                                 AddressClsfn.ADDRESS_CLSFN_CUSTOMER_ADDRESS,
                                                 AddressClsfn.ADDRESS_TYPE_DELIVERY,
                                                 matchShippingAddressTextOrCreateNew);

                if (shippingAddressId == 0)
                {
                    // The fallback is billingAddressId, which by now holds either the existing or
                    // the newly added billing address.
                    shippingAddressId = addShippingAddressToCustomer(pm, conn,
                                                                     customerId,
                                                                     shippingContact,
                                                                     shippingAddressLine1,
		                                                             shippingAddressLine2,
		                                                             shippingAddressLine3,
                                                                     shippingState,
                                                                     shippingCountry,
                                                                     shippingPostCode,
                                                                     billingAddressId);
                }
            }
        }
        catch (Exception ere)
        {
            // Errors are printed and logged, not thrown. The returned Triplet holds whatever ids
            // were set before the failure and 0 for the rest. Writes already made are not rolled
            // back here.
            ere.printStackTrace();
            ExceptionManager.writeToErrorLog(ere);
        }
        finally
        {
            try
            {
                // If createStatement failed, stmt is null and this throws; the empty catch absorbs
                // that.
                stmt.close();
            }
            catch (Exception e3) {
            }
        }

        //return ids found or created
        return new Triplet(customerId,billingAddressId,shippingAddressId);
    }

    /**
     * Overwrites account_ref with the literal TABLE, whatever it held before, and commits. Errors
     * are rolled back and logged, not thrown.
     */
    public static void setCustomerAsTableCustomer(Connection conn, int customerId)
    {
        Statement stmt = null;
        try
        {
            try
            {
                stmt = conn.createStatement();
                String sql = "update customer set account_ref='TABLE' where customer_id =" + customerId;
                stmt.executeUpdate(sql);
                conn.commit();
            }
            catch (Exception e)
            {
                try
                {
                    conn.rollback();
                }
                catch (SQLException e1) {
                }

                ExceptionManager.writeToErrorLog(e);
            }
        }
        finally
        {
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (SQLException e)
                {
                }
            }
        }
    }

    /**
     * Returns every id with exactly this email, in the order the database returns them, or an
     * empty list if none.
     */
    public static ArrayList<Integer> getCustomerIdsWithSameEmail(Connection conn, String emailAddress) throws Exception
    {
        ArrayList<Integer> possibleIds = new ArrayList<Integer>();

        PreparedStatement stmt = null;
        try
        {
            String sql = "select " + Customer.CUSTOMER_ID + " from " + Customer.TABLE_NAME + " where " + Customer.EMAIL_ADDRESS + " = ?";
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, emailAddress);
            ResultSet rs = stmt.executeQuery();
            while (rs.next())
            {
                // Each row adds one boxed id; duplicates cannot occur because customer_id is the
                // primary key.
                possibleIds.add(new Integer(rs.getInt(1)));
            }
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            if (stmt != null) stmt.close();
        }
        return possibleIds;
    }

    /**
     * Finds an address of this customer whose columns equal every String value in addressValues.
     * Keys are column names, and values are held quoted, as the address helpers in this class
     * build them.
     */
    public static int getAddressIdForMatchedAddress(Connection conn, int customerId, Hashtable addressValues) throws Exception
    {
        // -1 marks no match, unlike getAddressId, which uses 0.
        int addressId = -1;
        boolean debug = false;

        PreparedStatement stmt = null;
        try
        {
            ArrayList<String> matchValues = new ArrayList<String>();
            StringBuilder subWhereClause = new StringBuilder();
            subWhereClause.append("select a.address_id from address_clsfn ac \n");
            subWhereClause.append("left join address a on ac.address_id = a.address_id \n");
            // The classification id is fixed in the text, and the customer id is concatenated into
            // it.
            subWhereClause.append("where address_clsfn_domain_id = 1071 and object_id = " + customerId + " \n");

            // Hashtable iteration order is unspecified, but terms and bound values are appended in
            // the same pass, so their positions always line up.
            Iterator<Map.Entry<String, Object>> it = addressValues.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry<String, Object> entry = it.next();
                // Non-String values are skipped and never constrain the match. An empty map
                // therefore matches any address of this customer under that classification.
                if (entry.getValue() instanceof String)
                {
                    String columnName = entry.getKey();
                    // Each String value must be at least two characters long, quotes included; a
                    // shorter one makes the substring below throw.
                    String value = entry.getValue().toString();
                    //values are held quoted, so strip the surrounding quotes
                    value = value.substring(1,value.length() - 1);

                    if (debug) System.out.println("Address Value Pair: [" + entry.getKey() + ":" + value + "]");
                    // Keys go into the SQL text as column names, while values are bound as
                    // parameters.
                    subWhereClause.append(" and " + columnName + "=?");
                    matchValues.add(value);
                }
            }
            // group by 1 collapses duplicate address ids from the join to one row each.
            subWhereClause.append(" group by 1");
            if (debug) System.out.println(subWhereClause.toString());

            stmt = conn.prepareStatement(subWhereClause.toString());
            for (int i = 0; i < matchValues.size(); i++)
            {
                // JDBC parameters are 1-based, hence i + 1.
                stmt.setString(i + 1, matchValues.get(i));
            }
            ResultSet rs = stmt.executeQuery();
            // Takes the first matching id; the query has no ORDER BY, so with several matches the
            // choice is not fixed.
            if (rs.next())
            {
                addressId = rs.getInt(1);
            }
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            if (stmt != null) stmt.close();
        }
        return addressId;
    }

    /**
     * Sets account_ref only while it is NULL, so an existing reference is never overwritten. A
     * quoted value is unwrapped first. Nothing is committed here, and errors are logged rather
     * than thrown.
     */
    public static void addCustomerAccountRefIfNotExist(Connection conn, int customerId, String accountRef)
    {
        PreparedStatement stmt = null;
        try
        {
            String sql = "update " + Customer.TABLE_NAME + " set " + Customer.ACCOUNT_REF + "= ? " +
                         "where " + Customer.CUSTOMER_ID + " = " + customerId + " and " + Customer.ACCOUNT_REF + " is null";
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, sqlLiteralValue(accountRef));
            stmt.executeUpdate();
        }
        catch (Exception e)
        {
            ExceptionManager.writeToErrorLog(e);
            e.printStackTrace();
        }
        finally
        {
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the first transaction_hdr id for this customer that has one of two fixed types and a
     * total above 0. It must also have either no transaction_payment row or one with
     * payment_type_id 5. Returns 0 when none matches or on error.
     */
    public static Integer getUnpaidTransactionId(Connection conn, int customerId)
    {
        Statement stmt = null;
        ResultSet rs = null;

        try
        {
            stmt = conn.createStatement();

            // The left join keeps transactions with no payment row, whose payment_type_id then
            // reads as NULL and passes the last test.
            String sql =  "select th.transaction_id " +
                          "  from transaction_hdr th " +
                          "  left join transaction_payment tp on tp.transaction_id = th.transaction_id " +
                          " where th.transaction_type_domain_id in (1030 , 1032) " +
                          " and th.total > 0 " +
                          " and (tp.payment_type_id = 5 or tp.payment_type_id is null ) " +
                          "and th.object_id =" + customerId;

            rs = stmt.executeQuery(sql);

            if (rs.next())
            {
                // Returning inside the try still runs the finally block, which closes the result
                // set and the statement.
                return rs.getInt(1);
            }
            else
            {
                return 0;
            }
        }
        catch (Exception e)
        {
            ExceptionManager.writeToErrorLog(e);
        }
        finally
        {
            if ( rs != null)
            {
                 try
                 {
                     rs.close();
                 }
                 catch (Exception e) {
                 }
            }

            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // Reached only after an exception, since both branches above return.
        return 0;
    }

    /**
     * Returns the stored credit limit as a float, or 0 when there is no row, the column is NULL or
     * an error occurs. Errors are logged, not thrown.
     */
    public static float getCreditLimit(Connection conn, int customerId)
    {
        Statement stmt = null;
        ResultSet rs = null;

        float result = 0;

        try
        {
            stmt = conn.createStatement();
            // The id is concatenated into the text; customer_id is the key, so at most one row
            // comes back.
            String sql = "SELECT cu.credit_limit FROM customer cu WHERE cu.customer_id = " + customerId;
            rs = stmt.executeQuery(sql);

            if (rs.next())
            {
                result = rs.getFloat(1);
            }
        }
        catch (Exception e)
        {
            ExceptionManager.writeToErrorLog(e);
        }
        finally
        {
            if ( rs != null)
            {
                 try
                 {
                     rs.close();
                 }
                 catch (Exception e) {
                 }
            }

            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
}
