package co.obvanex.persistence;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Hashtable;

/**
 * The Class SessionDeclaration.
 */
public class SessionDeclaration extends AbstractPersistenceObject {

    /**
     * The Constant TABLE_NAME.
     */
    public static final String TABLE_NAME = "session_declaration";
    
    /**
     * The Constant ID_GENERATOR_NAME.
     */
    public static final String ID_GENERATOR_NAME = "gen_" + TABLE_NAME + "_id";

    /**
     * The Constant SESSION_DECLARATION_ID.
     */
    public static final String SESSION_DECLARATION_ID = "session_declaration_id";
    
    /**
     * The Constant SESSION_ID.
     */
    public static final String SESSION_ID = "session_id";
    
    /**
     * The Constant DECLARATION_TYPE_DOMAIN_ID.
     */
    public static final String DECLARATION_TYPE_DOMAIN_ID = "declaration_type_domain_id";
    
    /**
     * The Constant TILL_OPERATOR_ID.
     */
    public static final String TILL_OPERATOR_ID = "till_operator_id";
    
    /**
     * The Constant PAYMENT_TYPE_ID.
     */
    public static final String PAYMENT_TYPE_ID = "payment_type_id";
    
    /**
     * The Constant DENOMINATION_DOMAIN_ID.
     */
    public static final String DENOMINATION_DOMAIN_ID = "denomination_domain_id";
    
    /**
     * The Constant DENOMINATION_COUNT.
     */
    public static final String DENOMINATION_COUNT = "denomination_count";
    
    /**
     * The Constant DENOMINATION_AMOUNT.
     */
    public static final String DENOMINATION_AMOUNT = "denomination_amount";
    
    /**
     * The Constant TOTAL_AMOUNT_DEF_CURRENCY.
     */
    public static final String TOTAL_AMOUNT_DEF_CURRENCY = "total_amount_def_currency";
    
    /**
     * The Constant PEOPLE_COUNTER_READING.
     */
    public static final String PEOPLE_COUNTER_READING = "people_counter_reading";
    
    /**
     * The Constant DECLARATION_TYPES.
     */
    public static int DECLARATION_TYPES = 38;
    
    /**
     * The Constant DECLARATION_TYPE_DOMAIN_ID_START.
     */
    public static int DECLARATION_TYPE_DOMAIN_ID_START = 5850;
    
    /**
     * The Constant DECLARATION_TYPE_DOMAIN_ID_END.
     */
    public static int DECLARATION_TYPE_DOMAIN_ID_END = 5851;
    
    /**
     * The Constant DECLARATION_TYPE_DOMAIN_ID_WITHDRAWAL.
     */
    public static int DECLARATION_TYPE_DOMAIN_ID_WITHDRAWAL = 5852;
    
    /**
     * The Constant DECLARATION_TYPE_DOMAIN_ID_DEPOSIT.
     */
    public static int DECLARATION_TYPE_DOMAIN_ID_DEPOSIT = 5853;

    /**
     * Instantiates a new session declaration.
     *
     * @param persistenceManager the persistence manager
     * @throws Exception the exception
     */
    public SessionDeclaration(PersistenceManager persistenceManager) throws Exception {

        // Each declaration row belongs to one session and carries one declaration type; the type
        // constants above decide which rows the total queries read.
        super(persistenceManager);

        setTableName(TABLE_NAME);
        setIDGeneratorName(ID_GENERATOR_NAME);

        // The column list and the label list are parallel: label i names column i, so a new column
        // needs its label at the same index. people_counter_reading is not in this list and is
        // read only by the SQL in getPeopleCounterReading.
        String[] cols = {

                SESSION_DECLARATION_ID,
                SESSION_ID,
                DECLARATION_TYPE_DOMAIN_ID,
                TILL_OPERATOR_ID,
                PAYMENT_TYPE_ID,
                DENOMINATION_DOMAIN_ID,
                DENOMINATION_COUNT,
                DENOMINATION_AMOUNT,
                TOTAL_AMOUNT_DEF_CURRENCY
        };

        setColumnList(cols);

        String[] colLbls = {
                "Session Declaration",
                "Session",
                "Declaration Type",
                "Till Operator",
                "Payment Type",
                "Denomination",
                "count",
                "amount",
                "Total"
        };

        setColumnLabelsList(colLbls);

        setPrimaryKeyColumnName(SESSION_DECLARATION_ID);
    }

    /**
     * Gets the float total.
     *
     * @param from the from
     * @param to the to
     * @param siteId the site id
     * @param tillId the till id
     * @param sessionId the session id
     * @return the float total
     * @throws Exception the exception
     */
    public float getFloatTotal(Timestamp from, Timestamp to, int siteId, int tillId, int sessionId) throws Exception {
        // The float total is the total of START-type declarations (5850).
        return getFloatTotal(from, to, siteId, tillId, sessionId, DECLARATION_TYPE_DOMAIN_ID_START);
    }

    /**
     * Gets the deposits less withdrawals.
     *
     * @param from the from
     * @param to the to
     * @param siteId the site id
     * @param tillId the till id
     * @param sessionId the session id
     * @return the deposits less withdrawals
     * @throws Exception the exception
     */
    public float getDepositsLessWithdrawals(Timestamp from, Timestamp to, int siteId, int tillId, int sessionId) throws Exception {
        // Both totals come from the same procedure call with only the declaration type changed.
        // The method adds them rather than subtracting, so withdrawal totals must carry a negative
        // sign for the result to be deposits less withdrawals.
        float withdraw = getFloatTotal(from, to, siteId, tillId, sessionId, DECLARATION_TYPE_DOMAIN_ID_WITHDRAWAL);
        float deposit = getFloatTotal(from, to, siteId, tillId, sessionId, DECLARATION_TYPE_DOMAIN_ID_DEPOSIT);
        // Each float becomes its exact binary BigDecimal and is rounded to 2 places half-even
        // before adding, which drops float noise: 0.1f is 0.100000001490116... and becomes 0.10.
        // Example: deposit 50.00 and withdrawal -20.00 give 30.00. The final floatValue can again
        // be inexact in binary.
        return new BigDecimal(deposit).setScale(2, RoundingMode.HALF_EVEN).add(new BigDecimal(withdraw).setScale(2, RoundingMode.HALF_EVEN)).setScale(2, RoundingMode.HALF_EVEN).floatValue();
    }

    /**
     * Gets the float total.
     *
     * @param from the from
     * @param to the to
     * @param siteId the site id
     * @param tillId the till id
     * @param sessionId the session id
     * @param declarationTypeDomainId the declaration type domain id
     * @return the float total
     * @throws Exception the exception
     */
    public float getFloatTotal(Timestamp from, Timestamp to, int siteId, int tillId, int sessionId, int declarationTypeDomainId) throws Exception {
        // This overload does not close the connection; it stays with the persistence manager.
        Connection conn = getPersistenceManager().getConnection();
        return getFloatTotal(conn, from, to, siteId, tillId, sessionId, declarationTypeDomainId);
    }

    /**
     * Gets the float total.
     *
     * @param conn the conn
     * @param from the from
     * @param to the to
     * @param siteId the site id
     * @param tillId the till id
     * @param sessionId the session id
     * @param declarationTypeDomainId the declaration type domain id
     * @return the float total
     * @throws Exception the exception
     */
    public float getFloatTotal(Connection conn, Timestamp from, Timestamp to, int siteId, int tillId, int sessionId, int declarationTypeDomainId) throws Exception {
        // The procedure takes eight positional parameters, so the bind order below must match its
        // signature exactly.
        String sql = "select total_amount_def_currency from SP_TILL_TRANS_DECLARATION (?,?,?,?,?,?,?,?) ";

        PreparedStatement pstmt = null;
        try {

            pstmt = conn.prepareStatement(sql);

            pstmt.setTimestamp(1, from);
            pstmt.setTimestamp(2, to);
            pstmt.setInt(3, siteId);
            pstmt.setInt(4, tillId);
            pstmt.setInt(5, sessionId);
            pstmt.setInt(6, declarationTypeDomainId);
            pstmt.setInt(7, 1);
            // Totals are asked for in the default currency, matching the total_amount_def_currency
            // column read back.
            pstmt.setInt(8, SystemOption.getDefaultCurrencyId());

            ResultSet rs = pstmt.executeQuery();
            // Only the first row is read, and no row yields 0, so a missing declaration and a zero
            // one look the same to callers.
            if (rs.next()) {
                return rs.getFloat(1);
            }
            return 0;
        } catch (Exception ee) {
            throw ee;
        } finally {
            // Closing the statement also closes the result set opened from it.
            if (pstmt != null) {
                pstmt.close();
            }
        }
    }

    /**
     * Gets the people counter reading.
     *
     * @param conn the conn
     * @param from the from
     * @param to the to
     * @param siteId the site id
     * @param tillId the till id
     * @param sessionId the session id
     * @return the people counter reading
     * @throws Exception the exception
     */
    public long getPeopleCounterReading(Connection conn, Timestamp from, Timestamp to, int siteId, int tillId, int sessionId) throws Exception {

        // For each session in scope the reading is the END declaration's counter minus that
        // session's START counter, both taken only where the counter is above 0. Example: start
        // 1200 and end 1350 give 150; the results of all sessions are summed.
        long peopleCounterReading = 0;

        // A tillId or siteId of -1 means every till or site. A sessionId above 0 picks that one
        // session and ignores from and to; otherwise sessions whose session_to lies between from
        // and to, both ends included, are counted. The timestamps go in as text via
        // Timestamp.toString.
        String sql = " select sde.people_counter_reading - " +
                "        (select first 1 sds.people_counter_reading from session_declaration sds  " +
                "          where sds.declaration_type_domain_id = " + SessionDeclaration.DECLARATION_TYPE_DOMAIN_ID_START +
                " " +
                "           and sds.session_id = sde.session_id " +
                "           and sds.people_counter_reading > 0) " +
                " from session_declaration sde, session ses,  till t " +
                " where sde.declaration_type_domain_id = " + SessionDeclaration.DECLARATION_TYPE_DOMAIN_ID_END +
                " " +
                " and sde.people_counter_reading > 0 " +
                " and ses.session_id = sde.session_id " +
                " and ses.till_id = t.till_id " +
                " and (" + tillId + " = -1 or t.till_id = " + tillId + ") " +
                " and (" + siteId + " = -1 or t.site_id = " + siteId + ") " +
                " and ((" + sessionId + " > 0 and ses.session_id = " + sessionId + ") " +
                " or (" + sessionId + " <= 0 and ses.session_to between '" + from + "' and '" + to + "')) ";

        Statement stmt = null;
        try {

            stmt = conn.createStatement();

            ResultSet rs = stmt.executeQuery(sql);

            while (rs.next()) {
                int reading = rs.getInt(1);
                // Differences of zero or below are skipped. A session with no positive START
                // reading gives SQL NULL, which getInt returns as 0, so it is skipped too.
                if (reading > 0) {
                    peopleCounterReading += reading;
                }
            }

            return peopleCounterReading;
        } catch (Exception ee) {
            throw ee;
        } finally {
            // Close errors are ignored so they cannot hide the returned total or an exception
            // already thrown.
            try {
                stmt.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Adds the withdrawal declaration.
     *
     * @param sessionId the session id
     * @param tillOperatorId the till operator id
     * @param value the value
     * @throws SQLException the sQL exception
     */
    public void addWithdrawalDeclaration(int sessionId, int tillOperatorId, float value) throws SQLException {
        addDeclaration(DECLARATION_TYPE_DOMAIN_ID_WITHDRAWAL, sessionId, tillOperatorId, value);
    }

    /**
     * Adds the deposit declaration.
     *
     * @param sessionId the session id
     * @param tillOperatorId the till operator id
     * @param value the value
     * @throws SQLException the sQL exception
     */
    public void addDepositDeclaration(int sessionId, int tillOperatorId, float value) throws SQLException {
        addDeclaration(DECLARATION_TYPE_DOMAIN_ID_DEPOSIT, sessionId, tillOperatorId, value);
    }

    /**
     * Adds the declaration.
     *
     * @param declarationTypeDomainId the declaration type domain id
     * @param sessionId the session id
     * @param tillOperatorId the till operator id
     * @param value the value
     * @throws SQLException the sQL exception
     */
    public void addDeclaration(int declarationTypeDomainId, int sessionId, int tillOperatorId, float value) throws SQLException {
        // The row is keyed by column name. The id and denomination columns are not set here, and
        // the payment type is always 1, the same value getFloatTotal passes as its seventh
        // parameter.
        Hashtable row = new Hashtable();

        row.put(DECLARATION_TYPE_DOMAIN_ID, new Integer(declarationTypeDomainId));
        row.put(SESSION_ID, new Integer(sessionId));
        row.put(TILL_OPERATOR_ID, new Integer(tillOperatorId));
        row.put(PAYMENT_TYPE_ID, new Integer(PaymentType.PAYMENT_TYPE_CASH));
        // The amount is stored at 2 places half-even from the float's exact binary value, so
        // 19.99f, held just below 19.99, is stored as 19.99.
        row.put(TOTAL_AMOUNT_DEF_CURRENCY, new BigDecimal(value).setScale(2, RoundingMode.HALF_EVEN));

        add(row);
    }
}
