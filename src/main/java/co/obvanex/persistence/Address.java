/*
 * Maps the address table for the persistence layer and groups the text formatting and completeness
 * checks applied to address rows. The constructor registers the table name, id generator, primary
 * key and a column and label list whose shape depends on
 * PersistenceManager.website2_40_16CompatibilityMode. The two query methods build a join through
 * address_clsfn as a text fragment and hand it to getRows, returning the Vector that getRows
 * gives. Rows arrive as Hashtables keyed by this object's alias, a dot and the column name, and
 * both getAddressPanelContent and the mandatory-column checks read them that way. The static
 * combine, multi-line and single-line helpers build on one another, each skipping empty parts
 * before joining the rest.
 */
package co.obvanex.persistence;

import co.obvanex.model.utils.Triplet;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Each instance is bound to one PersistenceManager, which also supplies the address and
 * address_clsfn objects whose aliases the queries put into their SQL text.
 */
public class Address
        extends AbstractPersistenceObject {

    /**
     * Table and id generator names that the constructor registers with the base class.
     */
    public static final String TABLE_NAME = "address";
    public static final String ID_GENERATOR_NAME = "gen_address_id";
    /**
     * Column names; the order in which the constructor passes them to setColumnList fixes the
     * column order. The query and row-reading methods below spell the same names as string
     * literals, so a rename must change both places.
     */
    public static final String ADDRESS_ID = "address_id";
    public static final String ADDRESS_LINE1 = "address_line1";
    public static final String ADDRESS_LINE2 = "address_line2";
    public static final String ADDRESS_LINE3 = "address_line3";
    public static final String COUNTY = "county";
    public static final String COUNTRY = "country";
    public static final String POST_CODE = "post_code";
    public static final String CARRIAGE_REGION_DOMAIN_ID = "carriage_region_domain_id";
    public static final String CONTACT = "contact";
    public static final String CONTACT_USAGE_DOMAIN_ID = "contact_usage_domain_id";
    public static final String TELEPHONE = "telephone";
    public static final String MOBILE = "mobile";
    public static final String FAX = "fax";
    public static final String EMAIL_ADDRESS = "email_address";
    public static final String WEB_ADDRESS = "web_address";
    public static final String SPECIAL_INSTRUCTIONS = "special_instructions";
    public static final int CONTACT_USAGES = 0x36;
    /**
     * Contact usage domain ids that getFirstFourAddressLines compares against to decide how the
     * contact and the customer name fill the returned lines.
     */
    public static final int CONTACT_USAGE_OVERRIDE = 7500;
    public static final int CONTACT_USAGE_EXTEND = 7501;
    public static final int CONTACT_USAGE_NONE = 7502;

    public Address(PersistenceManager inPersistenceManager)
            throws Exception {
        super(inPersistenceManager);
        setTableName(TABLE_NAME);
        setIDGeneratorName(ID_GENERATOR_NAME);
        // In compatibility mode CONTACT_USAGE_DOMAIN_ID is left out of the column list, giving 15
        // columns instead of 16.
        if (PersistenceManager.website2_40_16CompatibilityMode) {
            setColumnList((new String[]{
                        ADDRESS_ID, ADDRESS_LINE1, ADDRESS_LINE2, ADDRESS_LINE3, COUNTY, COUNTRY, POST_CODE, CARRIAGE_REGION_DOMAIN_ID, CONTACT, TELEPHONE,
                        MOBILE, FAX, EMAIL_ADDRESS, WEB_ADDRESS, SPECIAL_INSTRUCTIONS
                    }));
            // The labels are parallel to the columns: same order, same count (15 here, 16 in the
            // other branch). Adding a column means adding its label at the same index. Two labels
            // come from i18n lookups of the keys Address.0 and Address.1 rather than literals.
            setColumnLabelsList((new String[] {
                        "Address Id", "Address Line 1", "Address Line 2", i18n.getInst().getString("Address.0"), i18n.getInst().getString("Address.1"), "Country",
                        "Post Code", "Carriage Region", "Contact", "Telephone", "Mobile", "Fax",
                        "Email Address", "Website", "Special Instructions"
                    }));
        } else {
            setColumnList((new String[]{
                        ADDRESS_ID, ADDRESS_LINE1, ADDRESS_LINE2, ADDRESS_LINE3, COUNTY, COUNTRY, POST_CODE, CARRIAGE_REGION_DOMAIN_ID, CONTACT, CONTACT_USAGE_DOMAIN_ID,
                        TELEPHONE, MOBILE, FAX, EMAIL_ADDRESS, WEB_ADDRESS, SPECIAL_INSTRUCTIONS
                    }));
            // "Addressee" sits at index 9, matching CONTACT_USAGE_DOMAIN_ID, and is the only label
            // this branch has that the compatibility branch lacks.
            setColumnLabelsList(new String[]{
                        "Address Id", "Address Line 1", "Address Line 2", i18n.getInst().getString("Address.0"), i18n.getInst().getString("Address.1"), "Country",
                        "Post Code", "Carriage Region", "Contact", "Addressee", "Telephone", "Mobile", "Fax",
                        "Email Address", "Website", "Special Instructions"
                    });
        }
        // Set after the column list so that the key column named here is one of the registered
        // columns.
        setPrimaryKeyColumnName(ADDRESS_ID);
    }

    /**
     * Convenience overload that takes its connection from the PersistenceManager and runs the same
     * query as the Connection overload.
     */
    public Vector getAddresses(int inObjectID, int inAddressTypeDomainID, int inAddressClsfnDomainID)
            throws SQLException {
        return getAddresses(getPersistenceManager().getConnection(), inObjectID, inAddressTypeDomainID, inAddressClsfnDomainID);
    }

    public Vector getAddresses(Connection inConn, int inObjectID, int inAddressTypeDomainID, int inAddressClsfnDomainID)
            throws SQLException {
        // A zero or negative id returns null rather than an empty Vector, so callers must check
        // for null before iterating.
        if (inObjectID <= 0) {
            return null;
        }
        String addressTable = getPersistenceManager().getAddress().getAlias();
        String addressClsfnTable = getPersistenceManager().getAddressClsfn().getAlias();
        // The fragment starts with ", address_clsfn" plus its alias, followed by a where clause.
        // The clause joins address_clsfn.address_id to address.address_id and filters on
        // object_id, address_type_domain_id and address_clsfn_domain_id, with the three ints
        // concatenated straight into the text.
        return (getPersistenceManager().getAddress()).getRows(inConn, (new StringBuilder()).append(", address_clsfn ").append(addressClsfnTable).append(" where ").append(addressClsfnTable).append(".").append("address_id").append(" = ").append(addressTable).append(".").append("address_id").append(" and ").append(addressClsfnTable).append(".").append("object_id").append(" = ").append(inObjectID).append(" and ").append(addressClsfnTable).append(".").append("address_type_domain_id").append(" = ").append(inAddressTypeDomainID).append(" and ").append("address_clsfn_domain_id").append(" = ").append(inAddressClsfnDomainID).toString());
    }

    public Vector getHistoricTransactionAddresses(Connection inConn, int inCustomerID)
            throws SQLException {
        // Always false here; it is passed through as getRows' extra argument.
        boolean debug = false;
        if (inCustomerID <= 0) {
            return null;
        }
        String addressTable = getPersistenceManager().getAddress().getAlias();
        String addressClsfnTable = getPersistenceManager().getAddressClsfn().getAlias();
        String transactionHdrTable = getPersistenceManager().getTransaction().getAlias();
        // Adds transaction_hdr to the join. address_clsfn.object_id is matched to transaction_id,
        // transaction_hdr.object_id is matched to the customer id, and the classification domain
        // is the fixed value 1072. The result is every address classified against any transaction
        // that has this customer id as its object_id.
        return (getPersistenceManager().getAddress()).getRows(inConn, (new StringBuilder()).append(", address_clsfn ").append(addressClsfnTable).append(", ").append("transaction_hdr").append(" ").append(transactionHdrTable).append(" where ").append(transactionHdrTable).append(".").append("transaction_id").append(" = ").append(addressClsfnTable).append(".").append("object_id").append(" and ").append(addressClsfnTable).append(".").append("address_id").append(" = ").append(addressTable).append(".").append("address_id").append(" and ").append(transactionHdrTable).append(".").append("object_id").append(" = ").append(inCustomerID).append(" and ").append("address_clsfn_domain_id").append(" = ").append(1072).toString(), debug);
    }

    /**
     * Joins up to three lines with ", ", skipping any that are null, blank or the text "null"
     * after trimming. For example, ("12 High St", null, "Leeds") gives "12 High St, Leeds", and
     * three empty parts give "".
     */
    public static String combineAddressLines(String inAddrLine1, String inAddrLine2, String inAddrLine3) {
        String addressLine = "";
        if (inAddrLine1 != null && !inAddrLine1.trim().equals("") && !inAddrLine1.trim().equals("null")) {
            addressLine = (new StringBuilder(String.valueOf(addressLine))).append(inAddrLine1).toString();
        }
        if (inAddrLine2 != null && !inAddrLine2.trim().equals("") && !inAddrLine2.trim().equals("null")) {
            // The separator is added only once something non-blank has been built, so a skipped
            // first line never leaves a leading ", ".
            if (!addressLine.trim().equals("")) {
                addressLine = (new StringBuilder(String.valueOf(addressLine))).append(", ").toString();
            }
            addressLine = (new StringBuilder(String.valueOf(addressLine))).append(inAddrLine2).toString();
        }
        if (inAddrLine3 != null && !inAddrLine3.trim().equals("") && !inAddrLine3.trim().equals("null")) {
            if (!addressLine.trim().equals("")) {
                addressLine = (new StringBuilder(String.valueOf(addressLine))).append(", ").toString();
            }
            addressLine = (new StringBuilder(String.valueOf(addressLine))).append(inAddrLine3).toString();
        }
        return addressLine;
    }

    /**
     * Extends the three-line join with county, country and post code, using the same skip rules
     * and separator, so ("1 Rd", "", "", "Kent", "null", "AB1") gives "1 Rd, Kent, AB1".
     */
    public static String combineAddressLines(String inAddrLine1, String inAddrLine2,String inAddrLine3, String inCounty, String inCountry, String inPostCode) {
        String addressLine = combineAddressLines(inAddrLine1, inAddrLine2, inAddrLine3);
        if (inCounty != null && !inCounty.trim().equals("") && !inCounty.trim().equals("null")) {
            if (!addressLine.trim().equals("")) {
                addressLine = (new StringBuilder(String.valueOf(addressLine))).append(", ").toString();
            }
            addressLine=(new StringBuilder(String.valueOf(addressLine))).append(inCounty).toString();
        }
        
        if (inCountry != null && !inCountry.trim().equals("") && !inCountry.trim().equals("null")) {
            if (!addressLine.trim().equals("")) {
                addressLine = (new StringBuilder(String.valueOf(addressLine))).append(", ").toString();
            }
            addressLine=(new StringBuilder(String.valueOf(addressLine))).append(inCountry).toString();
        }
        if (inPostCode != null && !inPostCode.trim().equals("") && !inPostCode.trim().equals("null")) {
            if (!addressLine.trim().equals("")) {
                addressLine = (new StringBuilder(String.valueOf(addressLine))).append(", ").toString();
            }
            addressLine = (new StringBuilder(String.valueOf(addressLine))).append(inPostCode).toString();
        }
    
        return addressLine;
    }

    /**
     * Turns the boolean into a fixed "see docket for special instructions" note, or an empty
     * string, and routes through the String overload. Unlike that overload, it passes the finished
     * text through replaceHtmlCode.
     */
    public static String combineAddressLines(String inContact, String inAddrLine1, String inAddrLine2, String inAddrLine3, String inCounty, String inCountry, String inPostCode, String inTel, String inEmail, boolean specialInstructions) {

        String spclInst = "";
        if (specialInstructions) {
            spclInst = "see docket for special instructions";
        }
        return replaceHtmlCode(combineAddressLines(inContact, inAddrLine1, inAddrLine2, inAddrLine3, inCounty, inCountry, inPostCode, inTel, inEmail, spclInst));
    }

    /**
     * Builds one line: contact first, then the comma-joined address, then "Tel:" and "Email:"
     * parts and a bracketed note, each after two spaces. For example, contact "Stores", address "1
     * Rd, AB1" and tel "555" give "Stores, 1 Rd, AB1  Tel: 555".
     */
    public static String combineAddressLines(String inContact, String inAddrLine1, String inAddrLine2, String inAddrLine3, String inCounty, String inCountry, String inPostCode, String inTel, String inEmail, String specialInstructions) {
        String addressLine = combineAddressLines(inAddrLine1, inAddrLine2, inAddrLine3, inCounty, inCountry, inPostCode);
        // Contact, telephone and email are skipped only when null or blank; unlike the address
        // parts and the special instructions, the text "null" is not filtered out for them.
        if (inContact != null && !inContact.trim().equals("")) {
            if (!addressLine.trim().equals("")) {
                // The comma is attached to the contact, not to the address, because the contact is
                // prepended; with no address text the contact stands alone with no trailing comma.
                inContact = (new StringBuilder(String.valueOf(inContact))).append(", ").toString();
            }
            addressLine = (new StringBuilder(String.valueOf(inContact))).append(addressLine).toString();
        }
        if (inTel != null && !inTel.trim().equals("")) {
            if (!addressLine.trim().equals("")) {
                addressLine = (new StringBuilder(String.valueOf(addressLine))).append("  ").toString();
            }
            addressLine = (new StringBuilder(String.valueOf(addressLine))).append("Tel: ").append(inTel).toString();
        }
        if (inEmail != null && !inEmail.trim().equals("")) {
            if (!addressLine.trim().equals("")) {
                addressLine = (new StringBuilder(String.valueOf(addressLine))).append("  ").toString();
            }
            addressLine = (new StringBuilder(String.valueOf(addressLine))).append("Email: ").append(inEmail).toString();
        }
        // Special instructions are wrapped in brackets, so "fragile" becomes "(fragile)".
        if (specialInstructions != null && !specialInstructions.trim().equals("") && !specialInstructions.trim().equals("null")) {
            if (!addressLine.trim().equals("")) {
                addressLine = (new StringBuilder(String.valueOf(addressLine))).append("  ").toString();
            }
            addressLine = (new StringBuilder(String.valueOf(addressLine))).append("(").append(specialInstructions).append(")").toString();
        }
        return addressLine;
    }

    /**
     * Delegates with a newline as the delimiter, so each non-empty part lands on its own line.
     */
    public static String multiLineAddress(String inContact, String inAddrLine1, String inAddrLine2, String inAddrLine3, String inCounty, String inCountry, String inPostCode, String inTel, String inEmail, String specialInstructions) {
        return multiLineAddress(inContact, inAddrLine1, inAddrLine2, inAddrLine3, inCounty, inCountry, inPostCode, inTel, inEmail, specialInstructions, "\n");
    }

    /**
     * Same parts and order as multiLineAddress, but joined with ", " onto one line.
     */
    public static String singleLineAddress(String inContact, String inAddrLine1, String inAddrLine2, String inAddrLine3, String inCounty, String inCountry, String inPostCode, String inTel, String inEmail, String specialInstructions) {
        return multiLineAddress(inContact, inAddrLine1, inAddrLine2, inAddrLine3, inCounty, inCountry, inPostCode, inTel, inEmail, specialInstructions, ", ");
    }

    /**
     * Shared body of the single-line and multi-line forms. Address parts, county, country and post
     * code are joined by delim and skipped only if null or blank; the text "null" is not filtered
     * here, unlike combineAddressLines. For example, contact "Stores", line1 "1 Rd", post code
     * "AB1" and tel "555" with "\n" give "Stores\n1 Rd\nAB1\nTel: 555".
     */
    private static String multiLineAddress(String inContact, String inAddrLine1, String inAddrLine2, String inAddrLine3, String inCounty, String inCountry, String inPostCode, String inTel, String inEmail, String specialInstructions, String delim) {
        String addressLine = "";
        if (inAddrLine1 != null && !inAddrLine1.trim().equals("")) {
            addressLine = (new StringBuilder(String.valueOf(addressLine))).append(inAddrLine1).toString();
        }
        if (inAddrLine2 != null && !inAddrLine2.trim().equals("")) {
            if (!addressLine.trim().equals("")) {
                addressLine = (new StringBuilder(String.valueOf(addressLine))).append(delim).toString();
            }
            addressLine = (new StringBuilder(String.valueOf(addressLine))).append(inAddrLine2).toString();
        }
        if (inAddrLine3 != null && !inAddrLine3.trim().equals("")) {
            if (!addressLine.trim().equals("")) {
                addressLine = (new StringBuilder(String.valueOf(addressLine))).append(delim).toString();
            }
            addressLine = (new StringBuilder(String.valueOf(addressLine))).append(inAddrLine3).toString();
        }
        if (inCounty != null && !inCounty.trim().equals("")) {
            if (!addressLine.trim().equals("")) {
                addressLine = (new StringBuilder(String.valueOf(addressLine))).append(delim).toString();
            }
            addressLine = (new StringBuilder(String.valueOf(addressLine))).append(inCounty).toString();
        }
        if (inCountry != null && !inCountry.trim().equals("")) {
            if (!addressLine.trim().equals("")) {
                addressLine = (new StringBuilder(String.valueOf(addressLine))).append(delim).toString();
            }
            addressLine = (new StringBuilder(String.valueOf(addressLine))).append(inCountry).toString();
        }
        if (inPostCode != null && !inPostCode.trim().equals("")) {
            if (!addressLine.trim().equals("")) {
                addressLine = (new StringBuilder(String.valueOf(addressLine))).append(delim).toString();
            }
            addressLine = (new StringBuilder(String.valueOf(addressLine))).append(inPostCode).toString();
        }
        // The contact is handled after the address parts but is prepended, so it ends up first in
        // the output.
        if (inContact != null && !inContact.trim().equals("")) {
            if (!addressLine.trim().equals("")) {
                inContact = (new StringBuilder(String.valueOf(inContact))).append(delim).toString();
            }
            addressLine = (new StringBuilder(String.valueOf(inContact))).append(addressLine).toString();
        }
        if (inTel != null && !inTel.trim().equals("")) {
            if (!addressLine.trim().equals("")) {
                addressLine = (new StringBuilder(String.valueOf(addressLine))).append(delim).toString();
            }
            addressLine = (new StringBuilder(String.valueOf(addressLine))).append("Tel: ").append(inTel).toString();
        }
        if (inEmail != null && !inEmail.trim().equals("")) {
            if (!addressLine.trim().equals("")) {
                addressLine = (new StringBuilder(String.valueOf(addressLine))).append(delim).toString();
            }
            addressLine = (new StringBuilder(String.valueOf(addressLine))).append("Email: ").append(inEmail).toString();
        }
        // The bracketed special instructions always follow two spaces, whatever delim is, so in
        // multi-line output they stay on the last line.
        if (specialInstructions != null && !specialInstructions.trim().equals("") && !specialInstructions.trim().equals("null")) {
            if (!addressLine.trim().equals("")) {
                addressLine = (new StringBuilder(String.valueOf(addressLine))).append("  ").toString();
            }
            addressLine = (new StringBuilder(String.valueOf(addressLine))).append("(").append(specialInstructions).append(")").toString();
        }
        // Only the finished string is passed to replaceHtmlCode; the individual parts are not
        // passed through it separately.
        return replaceHtmlCode(addressLine);
    }

    /**
     * Reads one row Hashtable keyed by alias plus "." plus column, and returns a Triplet of
     * contact, the combined address text and telephone.
     */
    public Triplet getAddressPanelContent(Hashtable inAddress) {
        String aliasDotForm = (new StringBuilder(String.valueOf(getAlias()))).append(".").toString();
        // StringBuilder.append of a missing key's null value yields the text "null", so an absent
        // column reaches replaceHtmlCode as "null" rather than as a Java null.
        String line1 = replaceHtmlCode((new StringBuilder()).append(inAddress.get((new StringBuilder(String.valueOf(aliasDotForm))).append("address_line1").toString())).toString());
        String line2 = replaceHtmlCode((new StringBuilder()).append(inAddress.get((new StringBuilder(String.valueOf(aliasDotForm))).append("address_line2").toString())).toString());
        String line3 = replaceHtmlCode((new StringBuilder()).append(inAddress.get((new StringBuilder(String.valueOf(aliasDotForm))).append("address_line3").toString())).toString());
        String county = replaceHtmlCode((new StringBuilder()).append(inAddress.get((new StringBuilder(String.valueOf(aliasDotForm))).append("county").toString())).toString());
        String country = replaceHtmlCode((new StringBuilder()).append(inAddress.get((new StringBuilder(String.valueOf(aliasDotForm))).append("country").toString())).toString());
        String postCode = replaceHtmlCode((new StringBuilder()).append(inAddress.get((new StringBuilder(String.valueOf(aliasDotForm))).append("post_code").toString())).toString());
        String contact = replaceHtmlCode((new StringBuilder()).append(inAddress.get((new StringBuilder(String.valueOf(aliasDotForm))).append("contact").toString())).toString());
        String tel = replaceHtmlCode((new StringBuilder()).append(inAddress.get((new StringBuilder(String.valueOf(aliasDotForm))).append("telephone").toString())).toString());
        // The six-part combine drops parts whose trimmed text is "null" or blank. Contact and tel
        // go into the Triplet as replaceHtmlCode returned them, with no such filtering.
        String addressLine = combineAddressLines(line1, line2, line3, county, country, postCode);
        return new Triplet(contact, addressLine, tel);
    }

    public static String[] getFirstFourAddressLines(int contactUsageDomainId, String inCustName, String inContact, String inAddrLine1, String inAddrLine2, String inAddrLine3, String inAddrLine4) {
        if (inContact != null) {
            if (contactUsageDomainId == CONTACT_USAGE_EXTEND || contactUsageDomainId == CONTACT_USAGE_OVERRIDE) {
                inAddrLine1 = inContact;
            }
            if (contactUsageDomainId == CONTACT_USAGE_EXTEND) {
                inAddrLine4 = (new StringBuilder(String.valueOf(inAddrLine3 != null ? inAddrLine3 : ""))).append(", ").append(inAddrLine4 != null ? inAddrLine4 : "").toString();
                inAddrLine3 = inAddrLine2;
                inAddrLine2 = inCustName;
            }
            if (contactUsageDomainId == CONTACT_USAGE_NONE) {
                inAddrLine1 = inCustName;
            }
        } else {
            inAddrLine1 = inCustName;
        }
        if (inAddrLine1 == null) {
            inAddrLine1 = "";
        }
        String addressLines[] = {
            inAddrLine1, inAddrLine2, inAddrLine3, inAddrLine4
        };
        return addressLines;
    }

    /**
     * Converts each object through StringBuilder.append, mapping null to "", so row values of any
     * type can be joined.
     */
    public static String combineAddressLines(Object one, Object two, Object three, Object four, Object five, Object six) {
        String sone = one == null ? "" : (new StringBuilder()).append(one).toString();
        String stwo = two == null ? "" : (new StringBuilder()).append(two).toString();
        String sthree = three == null ? "" : (new StringBuilder()).append(three).toString();
        String sfour = four == null ? "" : (new StringBuilder()).append(four).toString();
        String sfive = five == null ? "" : (new StringBuilder()).append(five).toString();
        String ssix = six == null ? "" : (new StringBuilder()).append(six).toString();
        // Because the six locals are typed String, this call resolves to the String overload
        // rather than recursing into this Object one.
        return combineAddressLines(sone, stwo, sthree, sfour, sfive, ssix);
    }
    
    /**
     * Looks the row up by id and checks it with telephone/email not required.
     */
    public boolean areMandatoryColumnsCompleted(int addressId) {
        Hashtable inAddress = null;
        try {
            // On SQLException the stack trace is printed and inAddress stays null, which makes the
            // result false rather than throwing.
            inAddress = getRow(addressId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return areMandatoryColumnsCompleted(inAddress);
    }

    /**
     * Same check with telephone/email not required.
     */
    public boolean areMandatoryColumnsCompleted(Hashtable inAddress) {
        return areMandatoryColumnsCompleted(inAddress, false);
    }
        
    public boolean areMandatoryColumnsCompleted(Hashtable inAddress, boolean telephoneOrEmailMandatoryWithinAddress) {
        boolean complete = false;
        if (inAddress != null) {
            String aliasDotForm = (new StringBuilder(String.valueOf(getAlias()))).append(".").toString();
            // Missing keys become the text "null" through append, which isColumnFilled treats as
            // empty.
            String line1 = (new StringBuilder()).append(inAddress.get((new StringBuilder(String.valueOf(aliasDotForm))).append("address_line1").toString())).toString();
            String line2 = (new StringBuilder()).append(inAddress.get((new StringBuilder(String.valueOf(aliasDotForm))).append("address_line2").toString())).toString();
            String line3 = (new StringBuilder()).append(inAddress.get((new StringBuilder(String.valueOf(aliasDotForm))).append("address_line3").toString())).toString();
            String postCode = (new StringBuilder()).append(inAddress.get((new StringBuilder(String.valueOf(aliasDotForm))).append("post_code").toString())).toString();
            String carriageRegion = (new StringBuilder()).append(inAddress.get((new StringBuilder(String.valueOf(aliasDotForm))).append("carriage_region_domain_id").toString())).toString();
            // The "null" text is cleared from the lines before concatenation so that it cannot
            // count toward the length test.
            if (line1.equals("null")) {
                line1 = "";
            }
            if (line2.equals("null")) {
                line2 = "";
            }
            if (line3.equals("null")) {
                line3 = "";
            }
            String addressLines = (new StringBuilder(String.valueOf(line1))).append(line2).toString();
            complete = isColumnFilled(line1) && addressLines.trim().length() > 8 && isColumnFilled(postCode) && isColumnFilled(line3) && isColumnFilled(carriageRegion) && !isTelephoneOrEmailMandatoryYetIncomplete(inAddress, telephoneOrEmailMandatoryWithinAddress);
        }
        return complete;
    }

    /**
     * Returns true only when the flag demands telephone or email and neither column is filled. A
     * null row with the flag set also counts as incomplete.
     */
    public boolean isTelephoneOrEmailMandatoryYetIncomplete(Hashtable inAddress, boolean telephoneOrEmailMandatoryWithinAddress) {
        if (!telephoneOrEmailMandatoryWithinAddress) {
            return false;
        }
        boolean telephoneOrEmailPopulated = false;
        if (inAddress != null) {
            String aliasDotForm = (new StringBuilder(String.valueOf(getAlias()))).append(".").toString();
            String telephone = (new StringBuilder()).append(inAddress.get((new StringBuilder(String.valueOf(aliasDotForm))).append("telephone").toString())).toString();
            String email = (new StringBuilder()).append(inAddress.get((new StringBuilder(String.valueOf(aliasDotForm))).append("email_address").toString())).toString();
            telephoneOrEmailPopulated = isColumnFilled(email) || isColumnFilled(telephone);
        }
        // Inverted so that false means no problem, which lets the caller require its negation.
        return !telephoneOrEmailPopulated;
    }

    /**
     * Treats null, the exact text "null" and whitespace-only strings as empty. The "null"
     * comparison is made on the untrimmed value.
     */
    public boolean isColumnFilled(String value) {
        if (value == null) {
            return false;
        }
        return !value.equals("null") && !value.trim().equals("");
    }
}
