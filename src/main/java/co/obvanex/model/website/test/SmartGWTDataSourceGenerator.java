/*
 * Generates SmartGWT data source XML files and matching Java constant classes from a Firebird
 * database's system catalog, and a text file of i18n accessor lines from a properties file. main
 * runs I18NGenerator first, then opens one JDBC connection, hands it to processTable for a fixed
 * list of tables plus a tree helper data source, and then handles two stored procedures itself.
 * Each column or parameter row read from the RDB$ catalog becomes a field element through
 * FBFieldType, which maps the catalog's numeric type code to a SmartGWT type. Two StringBuilders
 * are cleared and reused for each table or procedure, and each one is written out with FileUtils
 * before the next one starts.
 */
package co.obvanex.model.website.test;

import co.obvanex.persistence.ListClassHdr;
import co.obvanex.persistence.SessionDeclaration;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.commons.io.FileUtils;

/**
 * Everything is static and runs from main. No instance is ever created.
 */
public class SmartGWTDataSourceGenerator {
	/**
	 * Maps a Firebird RDB$FIELD_TYPE code, passed to the constructor, to the text of a SmartGWT
	 * field element. Each constant's getSmartGwtFieldXml returns the element still open, ending in
	 * a space or an attribute, so callers can append attributes such as primaryKey or foreignKey
	 * before adding "/>". processTable picks SEQUENCE by name for key columns rather than through
	 * the code lookup.
	 */
	public enum FBFieldType {
		/**
		 * A name ending in "id", in any case, gets hidden="true" with no trailing space. For
		 * example, "SITE_ID" gives ` <field name="SITE_ID" type="integer" hidden="true"`, so
		 * anything a caller appends must bring its own leading space.
		 */
		SMALL_INTEGER(7) {
			String getSmartGwtFieldXml(String fieldName, int length,
					int segmentLength) {
				String xmlSnippet = " <field name=\"" + fieldName
						+ "\" type=\"integer\" ";
				if(fieldName.toLowerCase().endsWith("id")) {
					xmlSnippet += "hidden=\"true\"";
				}
				return xmlSnippet;
			}
		},
		/**
		 * Unlike SMALL_INTEGER, there is no hidden rule here, so an INTEGER column named like
		 * "till_id" stays visible in the generated data source.
		 */
		INTEGER(8) {
			String getSmartGwtFieldXml(String fieldName, int length,
					int segmentLength) {
				String xmlSnippet = " <field name=\"" + fieldName
						+ "\" type=\"integer\" ";
				return xmlSnippet;
			}
		},
		/**
		 * Used for primary key columns. It hides names ending in "id" the same way SMALL_INTEGER
		 * does.
		 */
		SEQUENCE(-1) {
			String getSmartGwtFieldXml(String fieldName, int length,
					int segmentLength) {
				String xmlSnippet = " <field name=\"" + fieldName
						+ "\" type=\"sequence\" ";
				if(fieldName.toLowerCase().endsWith("id")) {
					xmlSnippet += "hidden=\"true\"";
				}
				return xmlSnippet;
			}
		},
		/**
		 * The length attribute comes straight from the length argument. A catalog length of 50
		 * gives length="50", and the TEMP_VARCHAR fields in main pass 0, which gives length="0".
		 */
		VARCHAR(37) {
			String getSmartGwtFieldXml(String fieldName, int length,
					int segmentLength) {
				String xmlSnippet = " <field name=\"" + fieldName
						+ "\" type=\"text\" length=\"" + length + "\" ";
				return xmlSnippet;
			}
		},
		/**
		 * Only the three audit names below are hidden, compared whole and ignoring case, so
		 * "UPDATED_ON" is hidden but "last_updated_on" is not.
		 */
		TIMESTAMP(35) {
			String getSmartGwtFieldXml(String fieldName, int length,
					int segmentLength) {
				String xmlSnippet = " <field name=\"" + fieldName
						+ "\" type=\"datetime\" ";
				
				if(fieldName.equalsIgnoreCase("updated_on") || fieldName.equalsIgnoreCase("created_on") || fieldName.equalsIgnoreCase("created_by"))	{
					xmlSnippet += "hidden=\"true\"";
				}
				
				return xmlSnippet;
			}
		},
		/**
		 * FLOAT, DECIMAL and DOUBLEPRECISION all produce the same SmartGWT "float" type. They
		 * differ only in the catalog code they match.
		 */
		FLOAT(10) {
			String getSmartGwtFieldXml(String fieldName, int length,
					int segmentLength) {
				String xmlSnippet = " <field name=\"" + fieldName
						+ "\" type=\"float\" ";
				return xmlSnippet;
			}
		},
		DECIMAL(16) {
			String getSmartGwtFieldXml(String fieldName, int length,
					int segmentLength) {
				String xmlSnippet = " <field name=\"" + fieldName
						+ "\" type=\"float\" ";
				return xmlSnippet;
			}
		},
		DOUBLEPRECISION(27) {
			String getSmartGwtFieldXml(String fieldName, int length,
					int segmentLength) {
				String xmlSnippet = " <field name=\"" + fieldName
						+ "\" type=\"float\" ";
				return xmlSnippet;
			}
		},
		/**
		 * Delegates to VARCHAR, so a blob column becomes a text field whose length is the catalog
		 * field length.
		 */
		Blob(261) {
			String getSmartGwtFieldXml(String fieldName, int length,
					int segmentLength) {
				return VARCHAR.getSmartGwtFieldXml(fieldName, length,
						segmentLength);
			}
		}
		;
		

		/**
		 * Enum constructors are implicitly private. The code is kept only so
		 * getSmartGwtFieldXmlLine can compare against it.
		 */
		private FBFieldType(int fbFieldTypeId) {
			this.fbFieldTypeId = fbFieldTypeId;
		}

		private int fbFieldTypeId;

		int getFbFieldTypeId() {
			return fbFieldTypeId;
		}

		/**
		 * Contract for every constant: return an unclosed element. segmentLength is accepted by
		 * every constant but never used in the text.
		 */
		abstract String getSmartGwtFieldXml(String fieldName, int length,
				int segmentLength);

		/**
		 * Finds the first constant whose code equals fbFieldTypeId by a linear scan. With
		 * isCloseElement false the element stays open so the caller can add attributes and "/>".
		 * An unknown code (e.g. CHAR or DATE) prints a message to stderr with no line break and
		 * gives a plain text field.
		 */
		public static String getSmartGwtFieldXmlLine(String fieldName,
				int fbFieldTypeId, int length, int segmentLength,
				boolean isCloseElement) {
			// values() returns constants in declaration order. No two constants share a code, so
			// at most one can match.
			for (FBFieldType type : FBFieldType.values()) {
				if (type.getFbFieldTypeId() == fbFieldTypeId) {
					String xmlSnippet = type.getSmartGwtFieldXml(fieldName,
							length, segmentLength);
					// processTable passes false here so it can append "/>" itself after a shared
					// step. main passes true and gets a complete element.
					if (isCloseElement) {
						xmlSnippet += "/>";
					}
					return xmlSnippet;
				}

			}
			// print, not println, so consecutive unknown-type messages run together on stderr.
			System.err.print("Unknow FB Field Type: " + fbFieldTypeId);
			// The fallback has no length attribute, unlike a real VARCHAR field, and the same
			// isCloseElement rule still applies.
			return " <field name=\"" + fieldName + "\" type=\"text\" " + (isCloseElement ? "/>" : "");
		}
	} 
	
	
	
	/**
	 * The order matters only in that each step catches its own exceptions. A failure in
	 * I18NGenerator is printed and main still goes on to the database work. A failure inside
	 * processTable is printed and main still generates the procedures.
	 */
	public static void main(String [] args){
		I18NGenerator();
		
		// The connection settings are fixed literals. Changing the database means editing and
		// recompiling this class.
		String driver = "org.firebirdsql.jdbc.FBDriver";
		String url = "jdbc:firebirdsql:localhost/3050:D:\\workspace\\Connect\\ir.fdb";
		String user = "SYSDBA";
		String password = "masterkey";
		
		
		// These start as null so the finally block can reach them whether or not the try got far
		// enough to assign them.
		Connection conn = null;
		PreparedStatement ps = null;
		PreparedStatement ps1 = null;
		ResultSet rs = null;
		// One pair of builders serves every procedure. They are emptied at the top of each loop
		// pass rather than reallocated.
		StringBuilder dsSb = new StringBuilder();
		StringBuilder classSb = new StringBuilder();
		
		try {
			 // Loading the driver class by name registers it with DriverManager for drivers that
			 // do not register themselves.
			 Class.forName(driver);
			 conn = DriverManager.getConnection(url,user,password);

			 // Tables are generated first on the same open connection. processTable closes only
			 // its own statement, so conn stays usable for the procedure queries below.
			 processTable(conn);
			 // These names are matched again further down with equalsIgnoreCase to decide which
			 // operation bindings to emit. Adding a procedure here gives only its fields and
			 // constants unless a matching block is added below.
			 String[] proceduresToGenerate = new String[]{
				 "SP_TILL_TRANS_READINGS",
				 "SP_TILL_TRANS_DECLARATION",
			};
			 
			// In the Firebird catalog, RDB$PARAMETER_TYPE 1 marks output parameters and 0 marks
			// input parameters. The join to RDB$FIELDS through RDB$FIELD_SOURCE supplies each
			// parameter's type code and length.
			String procedureOutputFieldSql = "select RDB$PARAMETER_NAME, RDB$FIELD_TYPE, RDB$FIELD_LENGTH \n" +
					"from RDB$PROCEDURE_PARAMETERS, RDB$FIELDS \n" +
					"where RDB$FIELDS.RDB$FIELD_NAME = RDB$PROCEDURE_PARAMETERS.RDB$FIELD_SOURCE and RDB$PARAMETER_TYPE = 1  and \n" +
					"RDB$PROCEDURE_NAME = ?";
			String inputParameter = "select RDB$PARAMETER_NAME, RDB$FIELD_TYPE, RDB$FIELD_LENGTH \n" +
					"from RDB$PROCEDURE_PARAMETERS, RDB$FIELDS \n" +
					"where RDB$FIELDS.RDB$FIELD_NAME = RDB$PROCEDURE_PARAMETERS.RDB$FIELD_SOURCE and RDB$PARAMETER_TYPE = 0  and \n" +
					"RDB$PROCEDURE_NAME = ?";
			 
			 // Both statements are prepared once and re-bound with setString for each procedure
			 // name.
			 ps = conn.prepareStatement(procedureOutputFieldSql);
			 ps1 = conn.prepareStatement(inputParameter);
			 for(String p: proceduresToGenerate) {
				 p = p.trim();
				// Clearing both builders keeps text from the previous procedure out of this one's
				// files.
				dsSb.delete(0, dsSb.length());
				classSb.delete(0, classSb.length());
				ps.setString(1, p);
				rs = ps.executeQuery();
				
				// The ID is lower-cased while tableName keeps the name as listed. For example,
				// "SP_TILL_TRANS_READINGS" gives ID "sp_till_trans_readings".
				dsSb.append("<DataSource ID=\"" + p.toLowerCase()
						+ "\" serverType=\"sql\" dataSourceVersion=\"1\" tableName=\""
						+ p + "\">\n");
				dsSb.append("  <fields>\n");
				
				// Every generated class goes into the same fixed package, whatever the procedure.
				classSb.append("package co.ir.webapp.shared;\n\n");
				classSb.append("public class " + p.toUpperCase() + " {\n");
				classSb.append("	public final static String TABLE_NAME = \"" + p.toLowerCase() +"\"; \n");

				
				// Output parameters become both data source fields and OUTPUT_ constants. Catalog
				// names are space-padded, so the trim is needed before a name can serve as an
				// attribute value or a Java identifier.
				while(rs.next()) {
					String fieldName = rs.getString(1).trim().toUpperCase();
					dsSb.append("    "
							+ FBFieldType.getSmartGwtFieldXmlLine(fieldName,
									rs.getInt(2), rs.getInt(3), 0, true) + "\n");
					classSb.append("	public final static String OUTPUT_" + fieldName + " = \"" + fieldName.toUpperCase() + "\";\n");
					
					
				}
				
				
				// Input parameters produce only INPUT_ constants and no fields. They are what the
				// $criteria values in the SQL below are fed into.
				ps1.setString(1, p);
				rs = ps1.executeQuery();
				
				while(rs.next()) {
					String fieldName = rs.getString(1).trim().toUpperCase();
					classSb.append("	public final static String INPUT_" + fieldName + " = \"" + fieldName + "\";\n");
					
				}
				
				
				// The readings procedure gets extra fields that are not real output parameters:
				// seven TEMP_FLOAT, five TEMP_INT and four TEMP_VARCHAR. They exist so that the
				// aliases used in the custom SQL below, such as TEMP_FLOAT1 or TEMP_INT5, map onto
				// declared fields.
				if(p.equalsIgnoreCase("SP_TILL_TRANS_READINGS")) {
					String additinoalField = "TEMP_FLOAT1";
					// The type is chosen directly instead of through the code lookup, and the
					// element is closed here with "/>".
					dsSb.append("    "
							+ FBFieldType.FLOAT.getSmartGwtFieldXml(additinoalField, 0,0) + "/> \n");
					
					classSb.append("	public final static String OUTPUT_" + additinoalField + " = \"" + additinoalField + "\";\n");
					
					additinoalField = "TEMP_FLOAT2";
					dsSb.append("    "
							+ FBFieldType.FLOAT.getSmartGwtFieldXml(additinoalField, 0,0) + "/> \n");
					
					classSb.append("	public final static String OUTPUT_" + additinoalField + " = \"" + additinoalField + "\";\n");
					
					additinoalField = "TEMP_FLOAT3";
					dsSb.append("    "
							+ FBFieldType.FLOAT.getSmartGwtFieldXml(additinoalField, 0,0) + "/> \n");
					
					classSb.append("	public final static String OUTPUT_" + additinoalField + " = \"" + additinoalField + "\";\n");
					
					additinoalField = "TEMP_FLOAT4";
					dsSb.append("    "
							+ FBFieldType.FLOAT.getSmartGwtFieldXml(additinoalField, 0,0) + "/> \n");
					
					classSb.append("	public final static String OUTPUT_" + additinoalField + " = \"" + additinoalField + "\";\n");
					
					additinoalField = "TEMP_FLOAT5";
					dsSb.append("    "
							+ FBFieldType.FLOAT.getSmartGwtFieldXml(additinoalField, 0,0) + "/> \n");
					
					classSb.append("	public final static String OUTPUT_" + additinoalField + " = \"" + additinoalField + "\";\n");
					
					additinoalField = "TEMP_FLOAT6";
					dsSb.append("    "
							+ FBFieldType.FLOAT.getSmartGwtFieldXml(additinoalField, 0,0) + "/> \n");
					
					classSb.append("	public final static String OUTPUT_" + additinoalField + " = \"" + additinoalField + "\";\n");
					
					additinoalField = "TEMP_FLOAT7";
					dsSb.append("    "
							+ FBFieldType.FLOAT.getSmartGwtFieldXml(additinoalField, 0,0) + "/> \n");
					
					classSb.append("	public final static String OUTPUT_" + additinoalField + " = \"" + additinoalField + "\";\n");
					
					
					
					
					// INTEGER is used rather than SMALL_INTEGER, so none of these get the hidden
					// attribute.
					String additinoalField_int = "TEMP_INT1";
					dsSb.append("    "
							+ FBFieldType.INTEGER.getSmartGwtFieldXml(additinoalField_int, 0,0) + "/> \n");
					
					classSb.append("	public final static String OUTPUT_" + additinoalField_int + " = \"" + additinoalField_int + "\";\n");
					
					additinoalField_int = "TEMP_INT2";
					dsSb.append("    "
							+ FBFieldType.INTEGER.getSmartGwtFieldXml(additinoalField_int, 0,0) + "/> \n");
					
					classSb.append("	public final static String OUTPUT_" + additinoalField_int + " = \"" + additinoalField_int + "\";\n");
					
					additinoalField_int = "TEMP_INT3";
					dsSb.append("    "
							+ FBFieldType.INTEGER.getSmartGwtFieldXml(additinoalField_int, 0,0) + "/> \n");
					
					classSb.append("	public final static String OUTPUT_" + additinoalField_int + " = \"" + additinoalField_int + "\";\n");
					

					
					additinoalField_int = "TEMP_INT4";
					dsSb.append("    "
							+ FBFieldType.INTEGER.getSmartGwtFieldXml(additinoalField_int, 0,0) + "/> \n");
					
					classSb.append("	public final static String OUTPUT_" + additinoalField_int + " = \"" + additinoalField_int + "\";\n");
					
					additinoalField_int = "TEMP_INT5";
					dsSb.append("    "
							+ FBFieldType.INTEGER.getSmartGwtFieldXml(additinoalField_int, 0,0) + "/> \n");
					
					classSb.append("	public final static String OUTPUT_" + additinoalField_int + " = \"" + additinoalField_int + "\";\n");
					
					
					
					
					// A length of 0 is passed, so each of these fields carries length="0".
					String additinoalField_varchar = "TEMP_VARCHAR1";
					dsSb.append("    "
							+ FBFieldType.VARCHAR.getSmartGwtFieldXml(additinoalField_varchar, 0,0) + "/> \n");
					
					classSb.append("	public final static String OUTPUT_" + additinoalField_varchar + " = \"" + additinoalField_varchar + "\";\n");
					
					additinoalField_varchar = "TEMP_VARCHAR2";
					dsSb.append("    "
							+ FBFieldType.VARCHAR.getSmartGwtFieldXml(additinoalField_varchar, 0,0) + "/> \n");
					
					classSb.append("	public final static String OUTPUT_" + additinoalField_varchar + " = \"" + additinoalField_varchar + "\";\n");
					
					additinoalField_varchar = "TEMP_VARCHAR3";
					dsSb.append("    "
							+ FBFieldType.VARCHAR.getSmartGwtFieldXml(additinoalField_varchar, 0,0) + "/> \n");
					
					classSb.append("	public final static String OUTPUT_" + additinoalField_varchar + " = \"" + additinoalField_varchar + "\";\n");
					
					additinoalField_varchar = "TEMP_VARCHAR4";
					dsSb.append("    "
							+ FBFieldType.VARCHAR.getSmartGwtFieldXml(additinoalField_varchar, 0,0) + "/> \n");
					
					classSb.append("	public final static String OUTPUT_" + additinoalField_varchar + " = \"" + additinoalField_varchar + "\";\n");
					
				}
				
				
				
				// The fields block must be closed before any operationBindings block is opened, to
				// keep the element nesting valid.
				dsSb.append("  </fields>\n");
				
				// Each binding below adds a fetch operation to the data source and an
				// OPERATION_FETCH_ constant holding the same operationId, so client code can name
				// the operation through the generated class. The $criteria placeholders are filled
				// in by the SmartGWT server from the request criteria.
				if(p.equalsIgnoreCase("SP_TILL_TRANS_READINGS")) {
					dsSb.append("  <operationBindings>\n");
					
					
					String operationId = "SalesByCategory";
					dsSb.append("    <operationBinding operationType=\"fetch\" operationId=\"" + operationId + "\">\n");
					classSb.append("	public final static String OPERATION_FETCH_SALES_BY_CATEGORY = \""+operationId+"\";\n");
					
					// Groups by BREAKDOWN_SEQUENCE and the first two select columns. TEMP_FLOAT1
					// is gross sales plus gross returns, and INVOICE_TOTAL is that minus the VAT.
					// For example, with sales 120, returns -12, sales VAT 20 and returns VAT -2,
					// this gives 108, then 18, then 90.
					dsSb.append("      <customSQL> \n"
							+"         select BREAKDOWN_ID, BREAKDOWN_DESC, sum(sales_quantity) SALES_QUANTITY, sum(returns_quantity) RETURNS_QUANTITY, \n"
							+"         sum(sales_allocation_gross) + sum(returns_allocation_gross) TEMP_FLOAT1,  sum(sales_allocation_vat) + sum(returns_allocation_vat) INVOICE_TOTAL_VAT, \n"
							+"          (sum(sales_allocation_gross) + sum(returns_allocation_gross)) - (  sum(sales_allocation_vat) + sum(returns_allocation_vat))  INVOICE_TOTAL \n"
							+"         from SP_TILL_TRANS_READINGS($criteria.DATE_FROM,$criteria.DATE_TO,$criteria.SITE_ID,$criteria.TILL_ID,$criteria.BREAKDOWN_TYPE,$criteria.DETAIL_MODE) \n"
							+"         group by BREAKDOWN_SEQUENCE,1,2 \n"
							+"         order by BREAKDOWN_SEQUENCE,2 \n"
							+"      </customSQL> \n");
					
					// Closes the binding opened above. The same open, SQL, close sequence repeats
					// for each operation.
					dsSb.append("  </operationBinding>\n");

					
					operationId = "PaymentByType";
					dsSb.append("    <operationBinding operationType=\"fetch\" operationId=\"" + operationId + "\">\n");
					classSb.append("	public final static String OPERATION_FETCH_PAYMENT_BY_TYPE = \""+operationId+"\";\n");
					
					// Including CURRENCY_AMOUNT_TENDERED_CUR_ID in the grouping splits each
					// breakdown into one row per tendered currency.
					dsSb.append("      <customSQL> \n"
							+"         select BREAKDOWN_ID,BREAKDOWN_DESC, CURRENCY_AMOUNT_TENDERED_CUR_ID, \n"
							+"         sum(currency_amount_tend_excl_corr) CURRENCY_AMOUNT_TEND_EXCL_CORR, sum(sales_allocation_gross+returns_allocation_gross) TEMP_FLOAT1, \n"
							+"          sum(sales_allocation_correction) SALES_ALLOCATION_CORRECTION \n"
							+"         from SP_TILL_TRANS_READINGS($criteria.DATE_FROM,$criteria.DATE_TO,$criteria.SITE_ID,$criteria.TILL_ID,$criteria.BREAKDOWN_TYPE,$criteria.DETAIL_MODE) \n"
							+"         group by 1,2,3 \n"
							+"         order by 1,2,3  \n"
							+"      </customSQL> \n");
					
					dsSb.append("  </operationBinding>\n");
					
					operationId = "SalesByVATCode";
					dsSb.append("    <operationBinding operationType=\"fetch\" operationId=\"" + operationId + "\">\n");
					classSb.append("	public final static String OPERATION_FETCH_SALES_BY_VAT_CODE = \""+operationId+"\";\n");
					
					// Delivery figures are kept apart from invoice figures. TEMP_FLOAT1 is net
					// invoice plus net delivery, and TEMP_FLOAT2 is the gross of both. For
					// example, invoice gross 110 with VAT 10 and delivery gross 11 with VAT 1 give
					// 100 plus 10, so TEMP_FLOAT1 is 110, VAT_CALC_VAT is 11 and TEMP_FLOAT2 is
					// 121.
					dsSb.append("      <customSQL> \n"
							+"           select BREAKDOWN_ID,VAT_CODE, BREAKDOWN_DESC,   (sum(delivery_allocation_gross) - sum(delivery_allocation_vat)) DELIVERY_CHARGE_RECEIVED , \n"
							+"           sum(delivery_allocation_vat) DELIVERY_ALLOCATION_VAT, (sum(sales_allocation_gross+returns_allocation_gross) -  sum(sales_allocation_vat+returns_allocation_vat))  INVOICE_TOTAL, \n"
							+"            sum(sales_allocation_vat+returns_allocation_vat) INVOICE_TOTAL_VAT ,\n"
							+"          (sum(sales_allocation_gross+returns_allocation_gross) -  sum(sales_allocation_vat+returns_allocation_vat)) + (sum(delivery_allocation_gross) - sum(delivery_allocation_vat)) TEMP_FLOAT1, \n"
							+"          (sum(sales_allocation_vat+returns_allocation_vat) +    sum(delivery_allocation_vat)) VAT_CALC_VAT , \n"
							+"          (sum(sales_allocation_gross+returns_allocation_gross) +  sum(delivery_allocation_gross)) TEMP_FLOAT2 \n"
							+"          from SP_TILL_TRANS_READINGS($criteria.DATE_FROM,$criteria.DATE_TO,$criteria.SITE_ID,$criteria.TILL_ID,$criteria.BREAKDOWN_TYPE,$criteria.DETAIL_MODE) \n"
							+"          group by 1,2,3 \n"
							+"      </customSQL> \n");
					
					dsSb.append("  </operationBinding>\n");
					
					operationId = "Statistics";
					dsSb.append("    <operationBinding operationType=\"fetch\" operationId=\"" + operationId + "\">\n");
					// In this query, TEMP_FLOAT1 is sales gross minus the sign-flipped returns and
					// purchase sums, plus corrections. With returns stored as -10, purchases as
					// -5, sales of 100 and a correction of 2, it gives 100 - (10 + 5) + 2 = 87.
					// TEMP_FLOAT4, TEMP_FLOAT5 and TEMP_FLOAT7 read the same declaration subquery
					// and TEMP_FLOAT6 reads its negation. Each passes -1 and 1 where
					// DeclarationData passes SESSION_ID and FLOAT_TOTAL_ONLY.
					classSb.append("	public final static String OPERATION_FETCH_STATISTICS = \""+operationId+"\";\n");
					
					// This query returns one summary row with no group by. The SQL sits inside
					// XML, so "<" is written &lt;, while ">" is legal as is in XML text, which is
					// why both forms appear. TEMP_INT1 is the sum of SALES_QUANTITY,
					// RETURNS_QUANTITY, TEMP_INT2 and TEMP_INT3. TEMP_FLOAT2 is the average
					// discount over rows with a positive combined discount, and 0 when there are
					// none: discounts 5, 3 and 0 give 8 / 2 = 4.00. TEMP_FLOAT3 divides sales
					// gross by the number of distinct sale transactions, again 0 when there are
					// none. TEMP_INT5 subtracts a session's first positive people-counter reading
					// of one declaration type from the reading of the other type.
					dsSb.append("      <customSQL> \n"

							+"           select (count(distinct case when sp.transaction_type_domain_id != 1031 and sp.transaction_type_domain_id &lt; 1035 and sp.sales_allocation_gross != 0 then sp.trans_id else null end) + \n"
							+"          count(distinct case when sp.transaction_type_domain_id != 1031 and sp.transaction_type_domain_id &lt; 1035 and sp.returns_allocation_gross != 0 then sp.trans_id else null end) + sum(case when sp.transaction_type_domain_id != 1031 and sp.transaction_type_domain_id &gt;= 1035 then 1 else 0 end) + \n"
							+"           sum(case when sp.transaction_type_domain_id = 1031 then 1 else 0 end)) TEMP_INT1,\n"
							+"          count(distinct case when sp.transaction_type_domain_id != 1031 and sp.transaction_type_domain_id &lt; 1035 and sp.sales_allocation_gross != 0 then sp.trans_id else null end) SALES_QUANTITY, \n"
							+"          count(distinct case when sp.transaction_type_domain_id != 1031 and sp.transaction_type_domain_id &lt; 1035 and sp.returns_allocation_gross != 0 then sp.trans_id else null end) RETURNS_QUANTITY, \n"
							+"          sum(case when sp.transaction_type_domain_id != 1031 and sp.transaction_type_domain_id &gt;= 1035 then 1 else 0 end) TEMP_INT2, \n"
							+"          sum(case when sp.transaction_type_domain_id = 1031 then 1 else 0 end) TEMP_INT3,\n"
							+"          (sum(case when sp.transaction_type_domain_id != 1031 and sp.transaction_type_domain_id &lt; 1035 then sp.sales_allocation_gross else 0 end) - (sum(case when sp.transaction_type_domain_id != 1031 and sp.transaction_type_domain_id &lt; 1035 then sp.returns_allocation_gross * -1 else 0 end) + \n"
							+"           sum(case when sp.transaction_type_domain_id != 1031 and sp.transaction_type_domain_id &gt;= 1035 then sp.sales_allocation_gross * -1 else 0 end) ) +  sum(case when sp.transaction_type_domain_id = 1031 then sp.sales_allocation_correction else 0 end)) TEMP_FLOAT1, \n"
							+"          sum(case when sp.transaction_type_domain_id != 1031 and sp.transaction_type_domain_id &lt; 1035 then sp.sales_allocation_gross else 0 end) SALES_ALLOCATION_GROSS, \n"
							+"          sum(case when sp.transaction_type_domain_id != 1031 and sp.transaction_type_domain_id &lt; 1035 then sp.returns_allocation_gross * -1 else 0 end) RETURNS_ALLOCATION_GROSS, \n"
							+"          sum(case when sp.transaction_type_domain_id != 1031 and sp.transaction_type_domain_id &gt;= 1035 then sp.sales_allocation_gross * -1 else 0 end) PURCHASE_PRICE, \n"
							+"          sum(case when sp.transaction_type_domain_id = 1031 then sp.sales_allocation_correction else 0 end) SALES_ALLOCATION_CORRECTION , \n"
							
							+"          (select total_amount_def_currency from SP_TILL_TRANS_DECLARATION ($criteria.DATE_FROM,$criteria.DATE_TO,$criteria.SITE_ID,$criteria.TILL_ID,-1,$criteria.DECLARATION_TYPE_DOMAIN_ID,1,$criteria.DEFAULT_CURRENCY_ID)) TEMP_FLOAT4, \n"
							+"          (select total_amount_def_currency from SP_TILL_TRANS_DECLARATION ($criteria.DATE_FROM,$criteria.DATE_TO,$criteria.SITE_ID,$criteria.TILL_ID,-1,$criteria.DECLARATION_TYPE_DOMAIN_ID,1,$criteria.DEFAULT_CURRENCY_ID)) TEMP_FLOAT5, \n"
							+"          (select total_amount_def_currency*(-1)  from SP_TILL_TRANS_DECLARATION ($criteria.DATE_FROM,$criteria.DATE_TO,$criteria.SITE_ID,$criteria.TILL_ID,-1,$criteria.DECLARATION_TYPE_DOMAIN_ID,1,$criteria.DEFAULT_CURRENCY_ID)) TEMP_FLOAT6,\n"
							+"          (select total_amount_def_currency from SP_TILL_TRANS_DECLARATION ($criteria.DATE_FROM,$criteria.DATE_TO,$criteria.SITE_ID,$criteria.TILL_ID,-1,$criteria.DECLARATION_TYPE_DOMAIN_ID,1,$criteria.DEFAULT_CURRENCY_ID)) TEMP_FLOAT7, \n"
							+"          cast ((case when   sum(case when case when sp.transaction_discount is not null then sp.transaction_discount else 0 end + case when sp.transaction_line_discount is not null then sp.transaction_line_discount else 0 end > 0 then 1 else 0 end) > 0 then \n"
							+"          sum(case when sp.transaction_discount is not null then sp.transaction_discount else 0 end + case when sp.transaction_line_discount is not null then sp.transaction_line_discount else 0 end) / sum(case when case when sp.transaction_discount is not null then sp.transaction_discount else 0 end + case when sp.transaction_line_discount is not null then sp.transaction_line_discount else 0 end > 0 then 1 else 0 end)\n"
							+"          else 0 end) as decimal(10,2)) TEMP_FLOAT2 , \n"
							+"          sum(case when sp.transaction_discount is not null then sp.transaction_discount else 0 end + case when sp.transaction_line_discount is not null then sp.transaction_line_discount else 0 end) TRANSACTION_DISCOUNT ,  \n"
							+"          sum(case when case when sp.transaction_discount is not null then sp.transaction_discount else 0 end + case when sp.transaction_line_discount is not null then sp.transaction_line_discount else 0 end > 0 then 1 else 0 end) TEMP_INT4, \n"
							+"          cast((case when count(distinct case when sp.transaction_type_domain_id != 1031 and sp.transaction_type_domain_id &lt; 1035 and sp.sales_allocation_gross != 0 then sp.trans_id else null end) > 0 then \n"
							+"          sum(case when sp.transaction_type_domain_id != 1031 and sp.transaction_type_domain_id &lt; 1035 then sp.sales_allocation_gross else 0 end) / count(distinct case when sp.transaction_type_domain_id != 1031 and sp.transaction_type_domain_id &lt; 1035 and sp.sales_allocation_gross != 0 then sp.trans_id else null end) \n"
							+"          else 0 end) as decimal(10,2)) TEMP_FLOAT3  , \n"
							+"          (select sde.people_counter_reading - (select first 1 sds.people_counter_reading from session_declaration sds where sds.declaration_type_domain_id = 5850 and sds.session_id = sde.session_id and sds.people_counter_reading &gt; 0) \n"
							+"          from session_declaration sde, session ses,  till t where sde.declaration_type_domain_id = 5851 and sde.people_counter_reading &gt; 0 and ses.session_id = sde.session_id \n"
							+"          and ses.till_id = t.till_id and ($criteria.TILL_ID = -1 or t.till_id = $criteria.TILL_ID) and ($criteria.SITE_ID = -1 or t.site_id = $criteria.SITE_ID) and ses.session_to between $criteria.DATE_FROM and $criteria.DATE_TO) TEMP_INT5\n"
							+"          from SP_TILL_TRANS_READINGS($criteria.DATE_FROM,$criteria.DATE_TO,$criteria.SITE_ID,$criteria.TILL_ID,$criteria.BREAKDOWN_TYPE,$criteria.DETAIL_MODE) sp\n"
							
							+"      </customSQL> \n");
							
					
					dsSb.append("  </operationBinding>\n");
					
					// Unions transaction-level discounts from transaction_hdr with line-level
					// discounts from transaction_line_discount. The casts give both branches
					// matching column types for the UNION. BREAKDOWN_DESC labels which branch a
					// row came from. TEMP_INT1 counts transactions in the first branch and
					// discounted lines in the second, while TRANS_ID counts transactions in both.
					operationId = "DiscountGivenAtTill";
					dsSb.append("    <operationBinding operationType=\"fetch\" operationId=\"" + operationId + "\">\n");
					classSb.append("	public final static String OPERATION_FETCH_DISCOUNT_GIVEN_AT_TILL = \""+operationId+"\";\n");
					
					dsSb.append("      <customSQL> \n"

					
							+"          select  cast('Transaction' as varchar(11)) BREAKDOWN_DESC, dd.domain_description TEMP_VARCHAR1, dd1.domain_description TEMP_VARCHAR2, cast(th.discount_reason_description as varchar(255)) TEMP_VARCHAR3, \n"
							+"          count(distinct sp.trans_id) TRANS_ID, count(distinct sp.trans_id) TEMP_INT1, sum(cast(case when th.discount_amount is not null then th.discount_amount else 0 end as decimal(10,2)))  TRANSACTION_DISCOUNT\n"
							+"           from SP_TILL_TRANS_READINGS($criteria.DATE_FROM,$criteria.DATE_TO,$criteria.SITE_ID,$criteria.TILL_ID,$criteria.BREAKDOWN_TYPE,$criteria.DETAIL_MODE) sp inner join transaction_hdr th on th.transaction_id = sp.trans_id\n"
							+"           left outer join domain_data dd on dd.domain_id = th.discount_type_domain_id left outer join domain_data dd1 on dd1.domain_id = th.discount_reason_domain_id \n"
							+"           left outer join till_operator tio on tio.till_operator_id = sp.till_operator_id where th.discount_amount != 0 \n"
							+"           group by 1,2,3,4 \n"
							+"           UNION \n"
							+"           select cast('Line' as varchar(11)) BREAKDOWN_DESC, dd.domain_description TEMP_VARCHAR1, dd1.domain_description TEMP_VARCHAR2, cast(tld.description as varchar(255)) TEMP_VARCHAR3, count(distinct tl.transaction_id) TRANS_ID, count(distinct tl.transaction_line_id) TEMP_INT1,\n"
							+"           sum(cast(case when tl.discount_amount is not null then tl.discount_amount else 0 end as decimal(10,2)))  TRANSACTION_DISCOUNT\n"
							+"           from SP_TILL_TRANS_READINGS($criteria.DATE_FROM,$criteria.DATE_TO,$criteria.SITE_ID,$criteria.TILL_ID,$criteria.BREAKDOWN_TYPE,$criteria.DETAIL_MODE) sp inner join transaction_line tl on tl.transaction_id = sp.trans_id inner join transaction_line_discount tld on tld.transaction_line_id = tl.transaction_line_id \n"
							+"           left outer join domain_data dd on dd.domain_id = tld.discount_type_domain_id left outer join domain_data dd1 on dd1.domain_id = tld.discount_reason_domain_id \n"
							+"           left outer join till_operator tio on tio.till_operator_id = sp.till_operator_id where tl.discount_amount != 0 \n"
							+"           group by 1,2,3,4 \n"
							+"       </customSQL> \n");

					
					dsSb.append("  </operationBinding>\n");
					

					// One row per operator name. Rows with no operator all fall into the "No
					// Operator Logged In" group. SALES_QUANTITY is sale rows minus returned
					// quantity, and TEMP_FLOAT3 divides sales gross by that count, giving 0 when
					// it is zero. For example, 10 sale rows, 2 returned units and 400 gross give 8
					// and 50. Inside XML, "&lt;&gt;" is read as "<>".
					operationId = "SalesByStaff";
					dsSb.append("    <operationBinding operationType=\"fetch\" operationId=\"" + operationId + "\">\n");
					classSb.append("	public final static String OPERATION_FETCH_SALES_BY_STAFF = \""+operationId+"\";\n");
					
					dsSb.append("      <customSQL> \n"

					+"             select  case when tio.till_operator_name is null then 'No Operator Logged In' else tio.till_operator_name end TEMP_VARCHAR1, \n"
					+"             sum(case when sp.transaction_type_domain_id != 1031 and sp.transaction_type_domain_id &lt; 1035 then 1 else 0 end - case when sp.transaction_type_domain_id != 1031 and returns_quantity is not null then returns_quantity else 0 end) SALES_QUANTITY,\n"
					+"              sum(case when sp.transaction_type_domain_id != 1031 and returns_quantity is not null then returns_quantity else 0 end) RETURNS_QUANTITY, \n"
					+"             sum(case when sp.transaction_type_domain_id != 1031 and sp.transaction_type_domain_id &gt;= 1035 then 1 else 0 end) TEMP_INT1,\n"
					+"              sum(case when case when sp.transaction_type_domain_id != 1031 and sp.transaction_discount is not null then sp.transaction_discount else 0 end + case when sp.transaction_type_domain_id &lt;&gt; 1031 and sp.transaction_line_discount is not null then sp.transaction_line_discount else 0 end &gt; 0 then 1 else 0 end) TEMP_INT2,\n"
					+"             sum(case when sp.transaction_type_domain_id != 1031 and sp.transaction_discount is not null then sp.transaction_discount else 0 end + case when sp.transaction_line_discount is not null then sp.transaction_line_discount else 0 end) TRANSACTION_DISCOUNT,\n"
					+"              sum(case when sp.transaction_type_domain_id != 1031 and sp.transaction_type_domain_id &lt; 1035 then sp.sales_allocation_gross else 0 end) SALES_ALLOCATION_GROSS, \n"
					+"             sum(case when sp.transaction_type_domain_id != 1031 and sp.transaction_type_domain_id &lt; 1035 then sp.returns_allocation_gross * -1 else 0 end) RETURNS_ALLOCATION_GROSS,\n"
					+"              sum(case when sp.transaction_type_domain_id != 1031 and sp.transaction_type_domain_id &gt;= 1035 then sp.sales_allocation_gross * -1 else 0 end) PURCHASE_PRICE,\n"
					+"             sum(case when sp.transaction_type_domain_id = 1031 then 1 else 0 end) TEMP_INT3,\n"
					+"              sum(case when sp.transaction_type_domain_id = 1031 then sp.sales_allocation_gross else 0 end) TEMP_FLOAT1,\n"
					+"             sum(case when sp.transaction_type_domain_id = 1031 then sp.returns_allocation_gross * -1 else 0 end) TEMP_FLOAT2,\n"
					+"              case when sum(case when sp.transaction_type_domain_id != 1031 and sp.transaction_type_domain_id &lt; 1035 then 1 else 0 end - case when returns_quantity is not null then returns_quantity else 0 end) != 0 then  \n"
					+"             sum(case when sp.transaction_type_domain_id != 1031 and sp.transaction_type_domain_id &lt; 1035 then sp.sales_allocation_gross else 0 end)  /  \n"
					+"              sum(case when sp.transaction_type_domain_id != 1031 and sp.transaction_type_domain_id &lt; 1035 then 1 else 0 end - case when returns_quantity is not null then returns_quantity else 0 end)   else 0     end TEMP_FLOAT3\n"
					+"             from SP_TILL_TRANS_READINGS($criteria.DATE_FROM,$criteria.DATE_TO,$criteria.SITE_ID,$criteria.TILL_ID,$criteria.BREAKDOWN_TYPE,$criteria.DETAIL_MODE) sp\n"
					+"              left outer join till_operator tio on tio.till_operator_id = sp.till_operator_id  \n"
					+"              group by 1 \n"
							
							+"        </customSQL> \n");

					
					
					dsSb.append("  </operationBinding>\n");
							
					// Drill-down rows for a single breakdown chosen by $criteria.BREAKDOWN_ID,
					// ordered by date and then transaction. BREAKDOWN_DESC puts the code and a
					// space before the description when a code exists: code "A1" with "Food" gives
					// "A1 Food", and a null code gives just "Food". TEMP_FLOAT1 and TEMP_FLOAT2
					// are the net sales and net returns.
					operationId = "DetailForSalesByCategoryAndVatCode";
					dsSb.append("    <operationBinding operationType=\"fetch\" operationId=\"" + operationId + "\">\n");
					classSb.append("	public final static String OPERATION_FETCH_DETAIL_FOR_SALES_BY_CATEGORY_AND_VAT_CODE = \""+operationId+"\";\n");
					
					dsSb.append("      <customSQL> \n"

					+"            select TRANS_ID, TRANS_DATE, TRANSACTION_TYPE_DOMAIN_ID, case when breakdown_code is null then ''  \n"
							+"            else breakdown_code||' ' end || breakdown_desc BREAKDOWN_DESC, CURRENCY_AMOUNT_TENDERED_CUR_ID, CURRENCY_AMOUNT_TENDERED_DESC,  \n"
							+"            TRANSACTION_LINE_TYPE_ID, PURCHASE_PRICE, PURCHASE_PRICE_VAT, SALES_QUANTITY, (sales_allocation_gross - sales_allocation_vat) TEMP_FLOAT1,  \n"
							+"            SALES_ALLOCATION_VAT,  SALES_ALLOCATION_GROSS,  RETURNS_QUANTITY,  \n"
							+"            (returns_allocation_gross - returns_allocation_vat) TEMP_FLOAT2 , RETURNS_ALLOCATION_VAT,  RETURNS_ALLOCATION_GROSS  \n"
							+"            from SP_TILL_TRANS_READINGS($criteria.DATE_FROM,$criteria.DATE_TO,$criteria.SITE_ID,$criteria.TILL_ID,$criteria.BREAKDOWN_TYPE,$criteria.DETAIL_MODE)  \n"
							+"            where breakdown_id = $criteria.BREAKDOWN_ID \n"
							+"            order by 2,1  \n"
							
							+"      </customSQL> \n");

					
					
					dsSb.append("  </operationBinding>\n");

					
					
					// Same breakdown filter and order as the detail above. TEMP_FLOAT1 sums the
					// amounts in the original currency and TEMP_FLOAT2 the same amounts in the
					// default currency.
					operationId = "DetailForPaymentByType";
					dsSb.append("    <operationBinding operationType=\"fetch\" operationId=\"" + operationId + "\">\n");
					classSb.append("	public final static String OPERATION_FETCH_DETAIL_FOR_PAYMENT_BY_TYPE = \""+operationId+"\";\n");
					
					dsSb.append("      <customSQL> \n"
							+"             select TRANS_ID, TRANS_DATE, TRANSACTION_TYPE_DOMAIN_ID, case when breakdown_code is null then '' else breakdown_code||' ' end || breakdown_desc BREAKDOWN_DESC, \n"
							+"             CURRENCY_AMOUNT_TENDERED_CUR_ID, CURRENCY_AMOUNT_TENDERED_DESC,  PURCHASE_PRICE, PURCHASE_PRICE_VAT,\n"
							+"             (sales_allocation_orig_cur_gross+returns_allocation_orig_cur_gr) TEMP_FLOAT1, (sales_allocation_gross+returns_allocation_gross) TEMP_FLOAT2 \n"
							+"             from SP_TILL_TRANS_READINGS($criteria.DATE_FROM,$criteria.DATE_TO,$criteria.SITE_ID,$criteria.TILL_ID,$criteria.BREAKDOWN_TYPE,$criteria.DETAIL_MODE)  \n"
							+"             where breakdown_id = $criteria.BREAKDOWN_ID \n"
							+"             order by 2,1 \n"
							
					+"      </customSQL> \n");
					
					dsSb.append("  </operationBinding>\n");
					
					
					// Instead of a whole customSQL statement, this binding supplies select, table,
					// where and order clauses, which the SmartGWT server assembles into one query.
					// A SITE_ID or TILL_ID of -1 switches that filter off. The left outer joins
					// keep a transaction that has no lines or no operator.
					operationId = "DetailForStatisticsSessionNoSales";
					dsSb.append("    <operationBinding operationType=\"fetch\" operationId=\"" + operationId + "\">\n");
					classSb.append("	public final static String OPERATION_FETCH_DETAIL_FOR_STATISTICS_SESSION_NO_SALES = \""+operationId+"\";\n");
					
					dsSb.append("      <selectClause> \n"
							+"         tio.till_operator_name TEMP_VARCHAR1, s.site_name TEMP_VARCHAR2, th.transaction_date TRANS_DATE, dd.domain_description TEMP_VARCHAR3, tl.description  TEMP_VARCHAR4 \n"
							+"      </selectClause> \n"
							+"      <tableClause> \n"
							+"         domain_data dd, till t, site s, transaction_hdr th     \n"
							+"         left outer join transaction_line tl on tl.transaction_id = th.transaction_id     \n"
							+"         left outer join till_operator tio on tio.till_operator_id = th.till_operator_id     \n"
							+"      </tableClause> \n"
							+"      <whereClause> \n"
							+"         s.site_id = t.site_id and t.till_id = th.till_id and th.transaction_type_domain_id = 1031     \n"
							+"         and dd.domain_type_domain_id =29     \n"
							+"         and th.transaction_sub_type_domain_id = dd.domain_id     \n"
							+"         and dd.domain_value = $criteria.BREAKDOWN_ID    \n"
							+"         and th.transaction_date between $criteria.DATE_FROM and $criteria.DATE_TO  \n"
							+"         and ($criteria.SITE_ID = -1 or t.site_id = $criteria.SITE_ID) and ($criteria.TILL_ID = -1 or t.till_id = $criteria.TILL_ID)     \n"
							+"      </whereClause> \n"
							+"      <orderClause> \n"
							+"          1,2     \n"
							+"      </orderClause> \n");
					
					dsSb.append("  </operationBinding>\n");
	
				
					// Closes the operationBindings block only for the readings procedure. The
					// declaration procedure opens and closes its own block below.
					dsSb.append("  </operationBindings>\n");
					
				}
				
				// All three declaration operations call the procedure with the same eight criteria
				// values and differ only in the columns they select. DeclarationData and
				// TillDeclarationSessionStartAndEnd select the same four columns.
				if(p.equalsIgnoreCase("SP_TILL_TRANS_DECLARATION")) {
					dsSb.append("  <operationBindings>\n");
					
					
					String operationId = "DeclarationData";
					dsSb.append("    <operationBinding operationType=\"fetch\" operationId=\"" + operationId + "\">\n");
					classSb.append("	public final static String OPERATION_FETCH_DECLARATION_DATA = \""+operationId+"\";\n");
					
					dsSb.append("    <customSQL> \n"
							+"      select domain_description,  denomination_count, denomination_amount, total_amount_def_currency  from SP_TILL_TRANS_DECLARATION ($criteria.DATE_FROM,$criteria.DATE_TO,$criteria.SITE_ID,$criteria.TILL_ID,$criteria.SESSION_ID,$criteria.DECLARATION_TYPE_DOMAIN_ID,$criteria.FLOAT_TOTAL_ONLY,$criteria.DEFAULT_CURRENCY_ID)\n"
							+"     </customSQL>\n");
					
					dsSb.append("  </operationBinding>\n");

					
					operationId = "TillDeclarationSessionStartAndEnd";
					dsSb.append("    <operationBinding operationType=\"fetch\" operationId=\"" + operationId + "\">\n");
					classSb.append("	public final static String OPERATION_FETCH_TILL_DECLARATION_SESSION_START_AND_END = \""+operationId+"\";\n");
					
					dsSb.append("      <customSQL> \n"
					+"       select  DOMAIN_DESCRIPTION, DENOMINATION_COUNT, DENOMINATION_AMOUNT, TOTAL_AMOUNT_DEF_CURRENCY\n"
					+"       from SP_TILL_TRANS_DECLARATION ($criteria.DATE_FROM,$criteria.DATE_TO,$criteria.SITE_ID,$criteria.TILL_ID,$criteria.SESSION_ID,$criteria.DECLARATION_TYPE_DOMAIN_ID,$criteria.FLOAT_TOTAL_ONLY,$criteria.DEFAULT_CURRENCY_ID)\n"
					+"      </customSQL> \n");
					
					dsSb.append("  </operationBinding>\n");
					
					operationId = "TillDeclarationTotal";
					dsSb.append("    <operationBinding operationType=\"fetch\" operationId=\"" + operationId + "\">\n");
					classSb.append("	public final static String OPERATION_FETCH_TILL_DECLARATION_TOTAL = \""+operationId+"\";\n");
					
					dsSb.append("      <customSQL> \n"
							+"      select TOTAL_AMOUNT_DEF_CURRENCY from SP_TILL_TRANS_DECLARATION ($criteria.DATE_FROM,$criteria.DATE_TO,$criteria.SITE_ID,$criteria.TILL_ID,$criteria.SESSION_ID,$criteria.DECLARATION_TYPE_DOMAIN_ID,$criteria.FLOAT_TOTAL_ONLY,$criteria.DEFAULT_CURRENCY_ID)\n"
							+"      </customSQL> \n");
					
					dsSb.append("  </operationBinding>\n");
				
					dsSb.append("  </operationBindings>\n");
					
				}
			
				// This comes after operationBindings here, whereas processTable writes it before
				// them.
				dsSb.append("  <allowAdvancedCriteria>true</allowAdvancedCriteria>\n");
					
				dsSb.append("</DataSource>");

				 
				// The relative path puts the output under a SmartGWT folder in the working
				// directory. The commons-io writeStringToFile creates any missing parent folders
				// and, in this overload, uses the platform default encoding.
				FileUtils.writeStringToFile(new File("SmartGWT\\DS\\" + p.toLowerCase() + ".ds.xml"), dsSb.toString());
				 
				// The class text is closed only now, after the data source file is written,
				// because the binding blocks above also add OPERATION_ constants to it.
				classSb.append("}");
				FileUtils.writeStringToFile(new File("SmartGWT\\CLASS\\" + p.toUpperCase() + ".java"), classSb.toString());
			 }

		} catch (Exception e) {
			// Any exception ends the whole procedure loop. Files already written for earlier
			// procedures stay on disk.
			e.printStackTrace();
		} finally{
			// Each close is wrapped separately so that a failure closing one resource, or a
			// still-null reference, does not stop the remaining closes.
			try{ps.close();}catch(Exception e1){}
			try{ps1.close();}catch(Exception e1){}
			try{conn.close();}catch(Exception e1){}
		}
		
	}
	
	/**
	 * Turns each key=value line of a properties file into an accessor call line, for copying into
	 * code. The input path is fixed and absolute, and the output goes to SmartGWT\i18nEasy.txt
	 * relative to the working directory.
	 */
	private static void I18NGenerator() {
		String content =  "";
		try {
			content = FileUtils.readFileToString(new File("D:\\workspace\\Connect\\uk\\co\\obvanex\\persistence\\i18n.properties"));
			// Splitting only on "\r\n" means a file with bare "\n" line endings arrives as a
			// single element.
			String[] data = content.split("\r\n");
			StringBuilder sb = new StringBuilder();
			for(String s: data){
				// Lines without a dot, or without an "=", are skipped.
				if(s.contains(".") && s.contains("=")) {
					// Every dot becomes an underscore, including dots in the value. Both
					// substrings split at the first "=". For example, "menu.file.open=Open..."
					// gives "i18nManager.instance.menu_file_open()  =Open___".
					String temp = s.replace(".", "_");
					sb.append("i18nManager.instance."+ (temp.substring(0,temp.indexOf("="))) + "()  "+ (temp.substring(temp.indexOf("="),temp.length())) + "\r\n");
				}
			}
			// Written even when no line qualified, in which case the file is empty.
			FileUtils.writeStringToFile(new File("SmartGWT\\i18nEasy.txt"), sb.toString());
		} catch (IOException e) {
			// Only IOException is caught, so main continues after a missing or unreadable file.
			e.printStackTrace();
		}
		
		
	}

	/**
	 * Builds one data source and one constants class per listed table from RDB$RELATION_FIELDS
	 * joined to RDB$FIELDS, then a tree helper data source over list_class. The caller owns conn.
	 * Only the statement created here is closed.
	 */
	private static void processTable(Connection conn) {
		// Columns 4 and 5 are the field position and segment length, read by index below.
		// View-context and system fields are excluded, and rows come in position order, so the
		// fields appear in the table's own order.
		String sql = "SELECT r.RDB$Field_name field_name,  f.RDB$FIELD_TYPE field_type,RDB$FIELD_LENGTH, r.RDB$Field_position,  RDB$segment_length FROM RDB$RELATION_FIELDS r LEFT JOIN RDB$FIELDS f ON r.RDB$FIELD_SOURCE = f.RDB$FIELD_NAME where r.rdb$relation_name =?  and r.rdb$view_context is null and  r.rdb$system_flag = 0 order by r.rdb$relation_name, r.rdb$field_position";
		PreparedStatement ps = null;
		// Table names are given in lower case and upper-cased for the catalog lookup, because
		// Firebird stores unquoted identifiers in upper case.
		String[] tablesToGenerate = {
				"currency",
				"payment_type",
				"discount_scheme",
				"list_class",
				"list_class_clsfn",
				"list_class_hdr",
				"vendor_article_clsfn_discount",
				"session_declaration",
				"stock_movement",
				"vendor_article"
				
		};
		ResultSet rs = null;
		StringBuilder dsSb = new StringBuilder();
		StringBuilder classSb = new StringBuilder();
		
		try {
			ps = conn.prepareStatement(sql);
		
			for(String p: tablesToGenerate) {
				p = p.trim();
				
				// dsName is a separate variable so the data source ID can differ from the table
				// name, as the helper below shows with "list_class_helper".
				String dsName = p;

				dsSb.delete(0, dsSb.length());
				classSb.delete(0, classSb.length());
				ps.setString(1, p.toUpperCase());
				rs = ps.executeQuery();
				
				// Unlike main, tableName is upper-cased here, while the ID stays lower case:
				// "currency" gives ID "currency" and tableName "CURRENCY".
				dsSb.append("<DataSource ID=\"" + dsName.toLowerCase()
						+ "\" serverType=\"sql\" dataSourceVersion=\"1\" tableName=\""
						+ p.toUpperCase() + "\">\n");
				dsSb.append("  <fields>\n");
				
				classSb.append("package co.ir.webapp.shared;\n\n");
				// list_class_hdr is the one table whose class name is written in mixed case. The
				// same test reappears at the file-name step and must be changed together with this
				// one.
				classSb.append("public class " + (p.equalsIgnoreCase("list_class_hdr")? "ListClassHdr": p.toUpperCase()) + " {\n");
				classSb.append("	public final static String TABLE_NAME = \"" + p.toLowerCase() +"\"; \n");

				
				while (rs.next()) {
					// Field names are lower-cased here, unlike main. The constant name is upper
					// case and its value lower case, for example CURRENCY_ID = "currency_id".
					String fieldName = rs.getString(1).trim().toLowerCase();
					// Catalog positions start at 0, so the first column of each table is declared
					// the primary key with type sequence. For "currency_id" this gives ` <field
					// name="currency_id" type="sequence" hidden="true" primaryKey="true"/>`.
					if (rs.getInt(4) == 0) {
						dsSb.append("    "
								+ FBFieldType.SEQUENCE.getSmartGwtFieldXml(fieldName,
										rs.getInt(3), rs.getInt(5))                                                                                                                                                                                                                                                                                                                          + " primaryKey=\"true\"");

					} else{
						// Passing false leaves the element open so that both branches share the
						// single "/>" below.
						dsSb.append("    "
							+ FBFieldType.getSmartGwtFieldXmlLine(fieldName,
									rs.getInt(2), rs.getInt(3), rs.getInt(5),
									false));
					}
					
					dsSb.append("/>\n");
				
					classSb.append("	public final static String " + fieldName.toUpperCase() + " = \"" + fieldName + "\";\n");
				}
				
				// Here allowAdvancedCriteria comes straight after the fields block and before any
				// operationBindings.
				dsSb.append("  </fields>\n");
				dsSb.append("  <allowAdvancedCriteria>true</allowAdvancedCriteria>\n");
				
				// The values are read from the persistence-layer ListClassHdr at generation time
				// and written as literals, so a later change there needs this generator to be run
				// again.
				if(p.equalsIgnoreCase("list_class_hdr")){
					classSb.append("	public static int LIST_STATUS =" + ListClassHdr.LIST_STATUS + ";\n");
					classSb.append("	public static int LIST_SUB_TYPES  =" + ListClassHdr.LIST_SUB_TYPES + ";\n");

				}
				
				// Adds custom operations for the classification link table. removeOp deletes by
				// the four key columns taken from $record. The add and remove tag operations call
				// the same procedure, passing 1 to tag and 0 to untag, with allowMultiUpdate on
				// the removes.
				if(p.equalsIgnoreCase("list_class_clsfn")){
					dsSb.append("  <operationBindings>\n");
					
					dsSb.append("    <operationBinding operationType=\"remove\" operationId=\"removeOp\"  allowMultiUpdate=\"true\">\n");
					dsSb.append("      <customSQL>\n");
					dsSb.append("      delete from list_class_clsfn where object_id = $record.object_id and list_class_id = $record.list_class_id and list_class_type_domain_id= $record.list_class_type_domain_id and list_class_clsfn_domain_id=$record.list_class_clsfn_domain_id\n");
					dsSb.append("      </customSQL>\n");
					dsSb.append("    </operationBinding>\n");
					
					dsSb.append("    <operationBinding operationType=\"fetch\" operationId=\"listCategoryTags\">\n");
					dsSb.append("      <customSQL>\n");
					dsSb.append("      select lc_id list_class_id from SP_CLOUD_FOLDER_TAG_IDs ($criteria.object_id,  $criteria.list_class_hdr_type_domain_id,  $criteria.list_class_hdr_clsfn_domain_id) ");
					dsSb.append("      </customSQL>\n");
					dsSb.append("    </operationBinding>\n");

					dsSb.append("    <operationBinding operationType=\"add\" operationId=\"tagVendorArticleObject\">\n");
					dsSb.append("      <customSQL>\n");
					dsSb.append("      execute procedure SP_CLOUD_TAG_VENDOR_ARTICLE($values.object_id,$values.list_class_id,$values.list_class_type_domain_id,$values.list_class_clsfn_domain_id,1)");
					dsSb.append("      </customSQL>\n");
					dsSb.append("    </operationBinding>\n");

					dsSb.append("    <operationBinding operationType=\"remove\" operationId=\"unTagVendorArticleObject\"  allowMultiUpdate=\"true\"> \n");
					dsSb.append("      <customSQL>\n");
					dsSb.append("      execute procedure SP_CLOUD_TAG_VENDOR_ARTICLE($values.object_id,$values.list_class_id,$values.list_class_type_domain_id,$values.list_class_clsfn_domain_id,0)");
					dsSb.append("      </customSQL>\n");
					dsSb.append("    </operationBinding>\n");
					
					
					
					dsSb.append("  </operationBindings>\n");
					
				}

				dsSb.append("</DataSource>");
				 
				// The data source file is written here. The class text is still open, so the
				// session_declaration constants below can be added before the class is written.
				FileUtils.writeStringToFile(new File("SmartGWT\\DS\\" + dsName.toLowerCase() + ".ds.xml"), dsSb.toString());
				
				
				// As with ListClassHdr, these values are copied from SessionDeclaration at
				// generation time.
				if(p.equalsIgnoreCase("session_declaration")) {
					classSb.append("	public static int DECLARATION_TYPE_DOMAIN_ID_START = " + SessionDeclaration.DECLARATION_TYPE_DOMAIN_ID_START + ";\r\n");
					classSb.append("	public static int DECLARATION_TYPE_DOMAIN_ID_END = " + SessionDeclaration.DECLARATION_TYPE_DOMAIN_ID_END + ";\r\n");
					classSb.append("	public static int DECLARATION_TYPE_DOMAIN_ID_WITHDRAWAL = " + SessionDeclaration.DECLARATION_TYPE_DOMAIN_ID_WITHDRAWAL + ";\r\n");
					classSb.append("	public static int DECLARATION_TYPE_DOMAIN_ID_DEPOSIT = " + SessionDeclaration.DECLARATION_TYPE_DOMAIN_ID_DEPOSIT + ";\r\n");
					
				}
				
				classSb.append("}");
				// The file name uses the same class-name rule as the class declaration, so that
				// the file name and the public class name match.
				FileUtils.writeStringToFile(new File("SmartGWT\\CLASS\\" + (p.equalsIgnoreCase("list_class_hdr")? "ListClassHdr": p.toUpperCase()) + ".java"), classSb.toString());
			 }

			// tree helper data source built on list_class
			String p = "list_class";
			// The result is a second data source, "list_class_helper", over the same LIST_CLASS
			// table, built for a tree view. It reuses the catalog query and builders after the
			// loop, and it produces no constants class.
			String dsName = p + "_helper";

			dsSb.delete(0, dsSb.length());
			classSb.delete(0, classSb.length());
			// The statement prepared before the loop is re-bound for this query. Nothing is closed
			// until the finally block.
			ps.setString(1, p.toUpperCase());
			rs = ps.executeQuery();

			dsSb.append("<DataSource ID=\"" + dsName
					+ "\" serverType=\"sql\" dataSourceVersion=\"1\" tableName=\""
					+ p.toUpperCase() + "\">\n");
			dsSb.append("  <fields>\n");

			while (rs.next()) {
				String fieldName = rs.getString(1).trim().toLowerCase();
				if (rs.getInt(4) == 0) {
					dsSb.append("    "
							+ FBFieldType.SEQUENCE.getSmartGwtFieldXml(fieldName,
									rs.getInt(3), rs.getInt(5)) + " primaryKey=\"true\"");

				} else{
					dsSb.append("    "
						+ FBFieldType.getSmartGwtFieldXmlLine(fieldName,
								rs.getInt(2), rs.getInt(3), rs.getInt(5),
								false));
				}
				
				// Declares list_class_hdr_id as the parent link pointing to list_class_id, with 0
				// as the root value, which is how a SmartGWT tree data source defines its
				// hierarchy.
				if(fieldName.equalsIgnoreCase("list_class_hdr_id")) {
					dsSb.append("foreignKey=\"list_class_id\" rootValue=\"0\" ");
				}
				
				// The parent link and filter_vendor_id are hidden from display even when their
				// type rule would not hide them.
				if(fieldName.equalsIgnoreCase("list_class_hdr_id") || fieldName.equalsIgnoreCase("filter_vendor_id")) {
					dsSb.append("hidden=\"true\"");
				}
				
				dsSb.append("/>\n");
			}

			// p is fixed to "list_class" above, so these two fields are always added. They are
			// taken from list_class_hdr through tableName and nativeName, so that treeFetch
			// criteria can name them.
			if(p.equalsIgnoreCase("list_class")) {
				dsSb.append("    <field name=\"list_class_hdr_clsfn_domain_id\" type=\"integer\" tableName=\"list_class_hdr\" nativeName =\"list_class_hdr_clsfn_domain_id\"/>\n"
						+ "    <field name=\"list_class_hdr_type_domain_id\" type=\"integer\" tableName=\"list_class_hdr\" nativeName =\"list_class_hdr_type_domain_id\"/>\n");
			}

			dsSb.append("  </fields>\n");
			dsSb.append("  <allowAdvancedCriteria>true</allowAdvancedCriteria>\n");
			dsSb.append("  <operationBindings>\n");
			dsSb.append("    <operationBinding operationType=\"fetch\" operationId=\"treeFetch\">\n");
			dsSb.append("      <customSQL>\n");
			// Header rows become top-level nodes with a negated id and parent 0, and class rows
			// point to their negated header id. For example, header 5 becomes node -5 under the
			// root, and class 12 in header 5 becomes node 12 under -5. With positive stored ids,
			// header and class nodes never share an id.
			dsSb.append("      select lch.list_class_hdr_id*-1  list_class_id, 0 list_class_hdr_id, LCH.DESCRIPTION\n");
			dsSb.append("      from LIST_CLASS_HDR LCH\n");
			dsSb.append("      where LCH.LIST_CLASS_HDR_STATUS_DOM_ID = 7000 and LCH.LIST_CLASS_HDR_TYPE_DOMAIN_ID = $criteria.list_class_hdr_type_domain_id and LCH.list_class_hdr_clsfn_domain_id = $criteria.list_class_hdr_clsfn_domain_id\n");
			dsSb.append("      union\n");
			dsSb.append("      select lc.list_class_id, LCH.LIST_CLASS_HDR_ID*-1 LCH_LIST_CLASS_HDR_ID, LC.DESCRIPTION \n");
			dsSb.append("      from LIST_CLASS LC\n");
			dsSb.append("      inner join LIST_CLASS_HDR LCH on LCH.LIST_CLASS_HDR_ID = LC.LIST_CLASS_HDR_ID\n");
			dsSb.append("      where LCH.LIST_CLASS_HDR_STATUS_DOM_ID = 7000 and LCH.LIST_CLASS_HDR_TYPE_DOMAIN_ID  = $criteria.list_class_hdr_type_domain_id and LCH.list_class_hdr_clsfn_domain_id = $criteria.list_class_hdr_clsfn_domain_id\n");
			dsSb.append("      </customSQL>\n");
			dsSb.append("    </operationBinding>\n");
			dsSb.append("  </operationBindings>\n");
			dsSb.append("</DataSource>");

			// Written with the same folder and encoding behaviour as the per-table files.
			FileUtils.writeStringToFile(new File("SmartGWT\\DS\\" + dsName.toLowerCase() + ".ds.xml"), dsSb.toString());

		} catch (Exception e) {
			// Any failure ends table generation, including the helper. main still continues with
			// the procedures.
			e.printStackTrace();
		} finally{
			try{ps.close();}catch(Exception e1){}
		}
		
	}

}
