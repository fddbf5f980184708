/*
 * Declares the column names of the sp_customer_list relation as string constants and, in the
 * constructor, registers that table name, an ID generator name, an ordered column list, a matching
 * list of display labels and the primary key column with the AbstractPersistenceObject base. The
 * class adds no query or update methods of its own, so any reading or writing goes through the
 * inherited members, using the metadata set up here.
 */
package co.obvanex.persistence;

/**
 * The Class SpCustomerList.
 */
public class SpCustomerList extends AbstractPersistenceObject {

    /**
     * The Constant TABLE_NAME.
     */
    public static final String TABLE_NAME = "sp_customer_list";

    /**
     * The Constant ID_GENERATOR_NAME.
     */
    public static final String ID_GENERATOR_NAME = "gen_sp_customer_statement_id";
    
    
    /**
     * Each constant holds the exact column name, so a rename in the database must be mirrored here
     * and in the column list below.
     */
    public static final String CUSTOMER_ID = "customer_id";

    public static final String NAME = "name";
    
	  
    public static final String EMAIL_ADDRESS = "email_address";
    public static final String PASSWORD = "user_password";
    public static final String ACCOUNT_REF = "account_ref";
    public static final String BIO_ID = "bio_id";
    public static final String WEB_ACCESS_TYPE_DOMAIN_ID = "web_access_type_domain_id";
    public static final String GENDER = "gender";
    public static final String DOB = "dob";
    public static final String MARKETING_OPT_IN = "marketing_opt_in";
    public static final String MARKETING_SOURCE_DOMAIN_ID = "marketing_source_domain_id";
    public static final String CREDIT_LIMIT = "credit_limit";
    public static final String CREDIT_TERMS_DAYS = "credit_terms_days";
    public static final String VAT_EXEMPT = "vat_exempt";
    public static final String VAT_NUMBER = "vat_number";

	  public static final String ADDRESS_LINE1     = "address_line1";
	  public static final String ADDRESS_LINE2     = "address_line2";
	  public static final String ADDRESS_LINE3     = "address_line3";
	  public static final String COUNTY     = "county";
	  public static final String COUNTRY     = "country";
	  public static final String POST_CODE     = "post_code";

	  public static final String CONTACT     = "contact";
	  public static final String TELEPHONE     = "telephone";
	  public static final String MOBILE     = "mobile";
	  
    public static final String TRANS_ID = "trans_id";
    public static final String TRANS_DATE = "trans_date";
    
    /**
     * The bucket columns are named by day ranges; their display labels are given in the label
     * array, matched by position.
     */
    public static final String BAL_0_30 = "bal_0_30";

    public static final String BAL_31_60 = "bal_31_60";

    public static final String BAL_61_90 = "bal_61_90";

    public static final String BAL_91_120 = "bal_91_120";

    public static final String BAL_121_PLUS = "bal_121_plus";
    
    public static final String DEBT_AGE = "debt_age";
    
    public static final String TOTAL_BALANCE = "total_balance";
    
    public static final String OVERDUE_BALANCE = "overdue_balance";

    public static final String IN_DEBT_FLAG = "in_debt_flag";
    
    public static final String IN_CREDIT_FLAG = "in_credit_flag";
		
    public static final String NON_ZERO_BALANCE_FLAG = "non_zero_balance_flag";

    public static final String OVERDUE_FLAG = "overdue_flag";
    
    public static final String ACCOUNT_STATUS = "account_status";

    public static final String CREATED_ON = "created_on";

    /**
     * Instantiates a new sp customer list.
     *
     * @param persistenceManager the persistence manager
     * @throws Exception the exception
     */
    public SpCustomerList(PersistenceManager persistenceManager) throws Exception {

        super(persistenceManager);

        setTableName(TABLE_NAME);
        setIDGeneratorName(ID_GENERATOR_NAME);

        // The columns are registered in this array's order, not in the order the constants are
        // declared above; for example, TELEPHONE is third here although it is declared after the
        // address fields. Keep the 40 entries aligned with the label array.
        String[] cols = {
        		CUSTOMER_ID,
        	    NAME,
        	    TELEPHONE,
        	    MOBILE,
        	    ADDRESS_LINE1,
        	    ADDRESS_LINE2,
        	    ADDRESS_LINE3,
        	    COUNTY,
        	    COUNTRY,
        	    POST_CODE,
        	    EMAIL_ADDRESS,
            PASSWORD,
            ACCOUNT_REF,
            BIO_ID,
            WEB_ACCESS_TYPE_DOMAIN_ID,
            GENDER,
            DOB,
            MARKETING_OPT_IN,
            MARKETING_SOURCE_DOMAIN_ID,
            CREDIT_LIMIT,
            CREDIT_TERMS_DAYS,
            VAT_EXEMPT,
            VAT_NUMBER,
            
        	    CONTACT,
        	    TRANS_ID,
        	    TRANS_DATE,
            BAL_0_30,
    	    BAL_31_60,
            BAL_61_90,
            BAL_91_120,
            BAL_121_PLUS,
            DEBT_AGE,
            TOTAL_BALANCE,
            OVERDUE_BALANCE,
            IN_DEBT_FLAG,
            IN_CREDIT_FLAG,
            NON_ZERO_BALANCE_FLAG,
            OVERDUE_FLAG,
            ACCOUNT_STATUS,
            CREATED_ON
        };

        setColumnList(cols);

        // Labels pair with the column array by index, so both arrays must hold the same count (40)
        // in the same order. For example, index 24 pairs TRANS_ID with "Reference", index 26 pairs
        // BAL_0_30 with "Current", and index 30 pairs BAL_121_PLUS with "120+ day". Inserting a
        // column without inserting its label here shifts every later label onto the wrong column.
        String[] colLbls = {
        		"Customer Id",
        	    "Name       ",
    			"Telephone",
    			"Mobile",
    			"Address Line 1",
    			"Address Line 2",
    			"Address Line 3",
    			"County",
    			"Country",
    			"Post Code",
            "Email Address",
            "Password",
            "Account Ref       ",
            "Biometric Reading",
            "Web Access Type",
            "Gender       ",
            "DOB       ",
            "Marketing Opt-in",
            "Marketing Source",
            "Credit Limit       ",
            "Credit Terms       ",
            "VAT Exempt",
            "VAT Number       ",
            "Contact",
            
            "Reference",
            "Date",
            "Current",
            "30 day",
            "60 day",
            "90 day",
            "120+ day",
            "Age (days)       ",
            "Balance       ",
            "Overdue       ",
            "In Debt",
            "In Credit",
            "Non-zero Balance",
            "Overdue Flag",
            "Account Status",
            "Created On"
        };

        setColumnLabelsList(colLbls);

        // The key column is trans_id rather than customer_id, so key-based work in the base class
        // identifies a row by its trans_id value.
        setPrimaryKeyColumnName(TRANS_ID);
    }


}
