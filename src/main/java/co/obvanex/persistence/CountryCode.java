/*
 * Holds an in-memory table of countries, each row a Vector of strings whose index 0 is the
 * description, index 1 the code the lookups compare and index 3 a numeric country id. Rows come
 * from CountryCodes.txt under webSitePath, read at construction, or from the country_index table,
 * with the file as fallback when the query yields nothing. Lookups scan rows in order and return
 * the first match, or "??" / 0 when nothing matches or no list is loaded.
 */
package co.obvanex.persistence;

import co.obvanex.model.utils.helpers.ArrayHelper;
import co.obvanex.model.utils.helpers.StringHelper;

import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

public class CountryCode {
	public static String DEFAULT_COUNTRY_CODE = "GB";
	/**
	 * Stays null when the file is missing at construction, which the lookup loops and
	 * getCountryList check for.
	 */
	Vector countryList = null;
	String webSitePath; // path prefix of the directory holding CountryCodes.txt

	public CountryCode() throws Exception {
		this("");

	}
	
	public CountryCode(String websitePath) throws Exception {
		webSitePath = websitePath;
		buildCountryList();
	}

	/**
	 * Reads one character at a time: each line feed (10) ends a line, which is split on commas and
	 * stored as a row, and carriage returns (13) are dropped so CRLF files give the same rows. If
	 * the file doesn't exist nothing is assigned, so countryList keeps its previous value. Read
	 * errors are printed and rethrown.
	 */
	private void buildCountryList() throws Exception {
		FileReader fr = null;
	
		try {
			File ccFile = new File(webSitePath + "CountryCodes.txt");
			if (ccFile.exists()) {
				this.countryList = new Vector();
				fr = new FileReader(ccFile);
				
				int c;
				String line = "";
				
				while ((c = fr.read()) != -1) {
					char x = (char) c;
					if (c == 10) {
						String tokens[] = StringHelper.split(line, ",");
						Vector row = ArrayHelper.convertArrayToVector(tokens);
						countryList.add(row);
						line = "";
					}
					if (c != 13 && c != 10) {
						line += x;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (fr != null) {
					fr.close();
				}
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Retries the file load while the list is still null, so a file added after construction can
	 * be picked up; may still return null.
	 */
	public Vector getCountryList() throws Exception {
		if (this.countryList == null) {
			buildCountryList();
		}
		
		return this.countryList;
	}

	public String get2DigitCode(int countryId) {
		String countryCode = "??";

		for (int i = 0; this.countryList != null && i < this.countryList.size(); i++) {
			int rowCountryId = 0;
			try {
				// A non-numeric id column leaves rowCountryId at 0, so a request for id 0 matches
				// such a row.
				rowCountryId = Integer.parseInt(""
						+ ((Vector) countryList.get(i)).get(3));
			} catch (NumberFormatException nfe) {
			}
			if (countryId == rowCountryId) {
				countryCode = "" + ((Vector) countryList.get(i)).get(1);
				break;
			}
		}

		return countryCode;
	}

	public String getDescription(int countryId) {
		String countryDesc = "??";

		for (int i = 0; this.countryList != null && i < this.countryList.size(); i++) {
			int rowCountryId = 0;
			try {
				rowCountryId = Integer.parseInt(""
						+ ((Vector) countryList.get(i)).get(3));
			} catch (NumberFormatException nfe) {
			}
			if (countryId == rowCountryId) {
				countryDesc = "" + ((Vector) countryList.get(i)).get(0);
				break;
			}
		}

		return countryDesc;
	}
	
	/**
	 * Compares codes ignoring case, e.g. "gb" matches a row holding GB at index 1; a matching row
	 * with a non-numeric id returns 0, same as no match.
	 */
	public int getCountryId(String country2DigitCode) {
		int countryId = 0;

		for (int i = 0; this.countryList != null && i < this.countryList.size(); i++) {
			String countryCode = "" + ((Vector) countryList.get(i)).get(1);
			if (countryCode.equalsIgnoreCase(country2DigitCode)) {
				try {
					countryId = Integer.parseInt(""
							+ ((Vector) countryList.get(i)).get(3));
				} catch (NumberFormatException nfe) {
				}
				break;
			}
		}

		return countryId;
	}

	/**
	 * Replaces the current list with a new one built from the query; the numeric column is stored
	 * as a string so rows take the same form as file rows. Query errors are printed and keep
	 * whatever rows were read.
	 */
	public void bulidCountryListFromDatabase(Connection conn) {
		String sql = "SELECT description, iso_code_alpha_1, iso_code_alpha_2,iso_code_numeric" +
			"  FROM `country_index`";
		
		Statement stmt = null;
		ResultSet rs = null;
		
		countryList = new Vector();
		
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				String tokens[] = {
						rs.getString(1),
						rs.getString(2),
						rs.getString(3),
						rs.getInt(4) + ""};
				Vector row = ArrayHelper.convertArrayToVector(tokens);
				countryList.add(row);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
			
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
				}
			}
		}
		
		// If the file is also absent, buildCountryList leaves this empty Vector in place, so
		// lookups return their defaults rather than seeing null.
		if (countryList.size() < 1) { // nothing loaded, fall back on the CountryCodes.txt file
			try {
				buildCountryList();
			} catch (Exception fe) {
				fe.printStackTrace();
			}
		}
	}
	
}
