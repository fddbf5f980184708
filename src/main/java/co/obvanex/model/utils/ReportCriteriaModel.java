/*
 * Holds the criteria for one report run and moves them between three forms: a caret-delimited
 * string built by toString and read back by deserialise, an in-memory list of four-value inclusion
 * rows, and rows of the temp_record_list table. writeInclusionList takes a fresh group id from a
 * database generator and turns each unique inclusion row into an insert. It runs the inserts in
 * batches by wrapping each batch in a temporary stored procedure, which getProcName names and
 * addPerformanceEnhancingProcedures creates, runs and drops. setInclusionList with a connection
 * reads such a group back into the list.
 */
package co.obvanex.model.utils;

import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.website.WebSite;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

public class ReportCriteriaModel {

	/**
	 * Minute precision is used for all four dates when serialising, so seconds are lost in a
	 * toString/deserialise round trip.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

	/**
	 * The caret is a regex metacharacter, which is why deserialise quotes it before splitting.
	 */
	public static final String DELIM = "^";
	public static final int TYPE_SPECIFIC = 0;
	public static final int TYPE_THIS_YEAR = 1;
	public static final int TYPE_THIS_MONTH = 2;
	public static final int TYPE_TODAY = 3;
	public static final int TYPE_LAST_YEAR = 4;
	public static final int TYPE_LAST_MONTH = 5;
	public static final int TYPE_YESTERDAY = 6;
	/**
	 * Counts the TYPE constants above, whose values run from 0 to 6.
	 */
	public static final int NUMBER_TYPES = 7;

	// paramDate holds the start/end (0/1) values of a date range search.
	// paramDatetime holds specific start/end datetime values.
	public Date[] paramDate = new Date[2];
	public Date[] paramDatetime = new Date[2];
	// Description of the date or date range used by the report.
	String dateHeading = null;
	String thirdLineDesc = null;

	String siteId = null;
	String tillId = null;
	String stockMoveId = null;
	/**
	 * tagListId and variationLevel are neither written by toString nor set by deserialise, so they
	 * do not survive serialisation.
	 */
	String tagListId = null;
	String variationLevel = null;
	boolean netPriceMode = false;
	/**
	 * Starts at "1" here, but deserialise sets it to "0" when given a string of fewer than seven
	 * fields.
	 */
	String rootId = "1";
	int firstNRowsValue = 0;
	boolean copyContentToClipboard = false;
	boolean skipParams = false;
	int reportOutputFormat;
	String sortOrder = null;
	boolean isUseHostedReports = false;
	/**
	 * Each entry is one row of four comma-joined integers, parent_id, id, seq, clsfn, as built by
	 * either setInclusionList and consumed by writeInclusionList.
	 */
	ArrayList<String> inclusionList = new ArrayList<String>();
	/**
	 * Written by toString but reset to null by deserialise, so these two never come back from a
	 * string.
	 */
	private ArrayList otherCriteriaObject = null;
	private Hashtable otherCriteriaHashtable = null;

	public Date[] getParamDate() {
		return paramDate;
	}

	public Date getParamDate(int element) {
		return paramDate[element];
	}

	public void setParamDate(Date[] paramDate) {
		this.paramDate = paramDate;
	}

	public void setParamDate(int element, Date paramDate) {
		this.paramDate[element] = paramDate;
	}

	public Date[] getParamDatetime() {
		return paramDatetime;
	}

	public Date getParamDatetime(int element) {
		return paramDatetime[element];
	}

	public void setParamDatetime(Date[] paramDatetime) {
		this.paramDatetime = paramDatetime;
	}

	public void setParamDatetime(int element, Date paramDate) {
		this.paramDatetime[element] = paramDate;
	}

	public String getDateHeading() {
		return dateHeading;
	}

	public void setDateHeading(String description) {
		this.dateHeading = description;
	}

	public ArrayList getOtherCriteriaObject() {
		return otherCriteriaObject;
	}

	public void setOtherCriteriaObject(ArrayList otherCriteriaObject) {
		this.otherCriteriaObject = otherCriteriaObject;
	}

	public Hashtable getOtherCriteriaHashtable() {
		return otherCriteriaHashtable;
	}

	public void setOtherCriteriaHashtable(Hashtable otherCriteriaHashtable) {
		this.otherCriteriaHashtable = otherCriteriaHashtable;
	}

	public ArrayList getInclusionList() {
		return inclusionList;
	}

	public void setInclusionList(ArrayList inclusionList) {
		this.inclusionList = inclusionList;
	}

	/**
	 * Replaces the list with the rows of one temp_record_list group, each formatted as four
	 * integers in the select's column order; the group id is concatenated into the SQL as an int.
	 */
	public void setInclusionList(Connection conn, int tempRecordsGroupId) throws SQLException {
		this.inclusionList = new ArrayList<String>();
		String sql = "select trl.parent_id, trl.id, trl.seq, trl.clsfn from temp_record_list trl where trl.group_id = "
				+ tempRecordsGroupId;
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				String row = rs.getInt(1) + "," + rs.getInt(2) + "," + rs.getInt(3) + "," + rs.getInt(4);
				inclusionList.add(row);
			}
		} finally {
			// Closing the statement also closes its result set, so nothing else needs closing.
			if (stmt != null)
				stmt.close();
		}
	}

	// Builds the inclusion list from a bracketed, comma separated parameter string,
	// grouping every four values into one row.
	public void setInclusionList(String inclusionListString) {
		inclusionList = new ArrayList<String>();
		// The argument must not be null; an empty string leaves the list empty.
		if (!inclusionListString.equals("")) {
			// Strips the first and last characters, the brackets that ArrayList.toString adds.
			// Example: "[1,2,3,4, 5,6,7,8]" splits into eight values and yields rows "1,2,3,4" and
			// " 5,6,7,8"; the leading space is kept and trimmed later by writeInclusionList.
			String[] incStr = StringHelper.split(inclusionListString.substring(1, inclusionListString.length() - 1),
					",");
			int colCount = 0;
			String row = "";
			for (int i = 0; i < incStr.length; i++) {
				if (!row.equals("")) {
					row += ",";
				}
				row += incStr[i];
				// A row is added only when its fourth value arrives, so trailing values short of a
				// full group of four are dropped.
				if (colCount == 3) {
					colCount = 0;
					inclusionList.add(row);
					row = "";
				} else {
					colCount++;
				}
			}
		}
	}

	public boolean isUseHostedReports() {
		return isUseHostedReports;
	}

	public void setUseHostedReports(boolean isUseHostedReports) {
		this.isUseHostedReports = isUseHostedReports;
	}

	public String getThirdLineDesc() {
		return thirdLineDesc;
	}

	public void setThirdLineDesc(String setThirdLineDesc) {
		this.thirdLineDesc = setThirdLineDesc;
	}

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public String getTagListId() {
		return tagListId;
	}

	public void setTagListId(String tagListId) {
		this.tagListId = tagListId;
	}

	public String getStockMoveId() {
		return stockMoveId;
	}

	public void setStockMoveId(String stockMoveId) {
		this.stockMoveId = stockMoveId;
	}

	public String getVariationLevel() {
		return variationLevel;
	}

	public void setVariationLevel(String variationLevel) {
		this.variationLevel = variationLevel;
	}

	public String getTillId() {
		return tillId;
	}

	public void setTillId(String tillId) {
		this.tillId = tillId;
	}

	public int getFirstNRowsValue() {
		return firstNRowsValue;
	}

	public void setFirstNRowsValue(int firstNRowsValue) {
		this.firstNRowsValue = firstNRowsValue;
	}

	public boolean isCopyContentToClipboard() {
		return copyContentToClipboard;
	}

	public void setCopyContentToClipboard(boolean copyContentToClipboard) {
		this.copyContentToClipboard = copyContentToClipboard;
	}

	public int getReportOutputFormat() {
		return reportOutputFormat;
	}

	public void setReportOutputFormat(int reportOutputFormat) {
		this.reportOutputFormat = reportOutputFormat;
	}

	public boolean isSkipParams() {
		return skipParams;
	}

	public void setSkipParams(boolean skipParams) {
		this.skipParams = skipParams;
	}

	public boolean isNetPriceMode() {
		return netPriceMode;
	}

	public void setNetPriceMode(boolean netPriceMode) {
		this.netPriceMode = netPriceMode;
	}

	public String getRootId() {
		return rootId;
	}

	public void setRootId(String rootId) {
		this.rootId = rootId;
	}

	public String getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}

	/**
	 * Returns the new group id, or 0 if the generator query yields no row. Each batch is committed
	 * when its procedure runs. A row that does not hold four integers raises a
	 * NumberFormatException, which bypasses the SQLException logging but still closes the
	 * statement.
	 */
	public int writeInclusionList(Connection conn, WebSite website, String tillName) throws Exception {
		boolean debug = false;
		// Firebird-style generator query: increments gen_temp_record_list by one and reads it from
		// the single-row RDB$database table.
		String sql1 = "SELECT gen_id(gen_temp_record_list,1) FROM RDB$database";
		int id = 0;
		Statement stmt = null; // for single insert statements.
		ArrayList<String> duplicateCheck = new ArrayList<String>();

		try {
			int numTimesProcRan = 0;
			int counter = 0;
			String sqlBatch = "";

			stmt = conn.createStatement();

			// The procedure name is looked up once here so that every batch uses the same one.
			String baseProcName = ("sp_vh_" + tillName.replaceAll("[^A-Za-z0-9_]", "_")).toUpperCase();
			
			// Procedure names longer than 30 characters are replaced by a timestamped name.
			Pair pair = getProcName(stmt, baseProcName, website, 1);
			// Example: till name "Bar 2" gives base "SP_VH_BAR_2" and, if no such procedure exists
			// yet, the name "SP_VH_BAR_21"; procId carries the numeric suffix so later retries can
			// search from there.
			String procName = (String)pair.get(0);		
			if (procName.length() > 30){
				procName = ("sp_vh_" + System.currentTimeMillis()).toUpperCase();
				if (website != null){
					website.writeToLog("ReportCriteriaModel.writeInclusionList procedure name: " + (String)pair.get(0) + " too long, renaming to: " + procName);	
				}
			}
			int procId = ((Integer)pair.get(1)).intValue(); 
			
			ResultSet rs = stmt.executeQuery(sql1);
			if (rs.next()) {
				id = rs.getInt(1);

				if (debug && website != null) {
					website.writeToLog("ReportCriteriaModel.writeInclusionList 10: id: " + id);
				}
				if (debug && website != null) {
					website.writeToLog("ReportCriteriaModel.writeInclusionList 20");
				}
				if (debug && website != null) {
					website.writeToLog("ReportCriteriaModel.writeInclusionList 30: inclusionList: " + inclusionList);
				}

				Iterator<String> iter = inclusionList.iterator();
				while (iter.hasNext()) {
					String row = iter.next();
					String[] cols = StringHelper.split(row, ",");
					// The record id (second column) is used as the key for uniqueness,
					// not the entire row string.
					if (duplicateCheck.contains(id + "," + cols[1])) {
						if (website != null){
							website.writeToLog("writeInclusionList ignored duplicate entry: " + row);
						}
						continue;
					}
					// Since id is fixed for the whole call, this effectively keys on the record id
					// alone: for rows "5,12,1,0" and "6,12,2,0" only the first is inserted.
					duplicateCheck.add(id + "," + cols[1]);

					String sql3 = "insert into temp_record_list (group_id, parent_id, id, seq, clsfn) values (";
					sql3 += id;
					// Each row must hold exactly four values to line up with the four columns
					// after group_id; every value is parsed as an int, so only numbers reach the
					// SQL text.
					for (int i = 0; i < cols.length; i++) {
						sql3 += ("," + Integer.parseInt(cols[i].trim())); // trim because it comes from an arraylist entry
					}
					// The semicolon and newline separate statements inside the procedure body that
					// this batch becomes.
					sql3 += ");\n";
					
					sqlBatch += sql3;
					counter++;
					
					// counter is incremented before this test, so a batch is flushed after 101
					// inserts; numTimesProcRan only feeds log text.
					if (counter > 100){
						numTimesProcRan++;
						addPerformanceEnhancingProcedures(stmt, id, baseProcName, procName, sqlBatch, numTimesProcRan, website, procId);
						counter = 0;
						sqlBatch = "";
					}
				}

				// Flushes the final partial batch when rows remain after the last full one.
				if (!sqlBatch.equals("")){
					addPerformanceEnhancingProcedures(stmt, id, baseProcName, procName, sqlBatch, numTimesProcRan, website, procId);
					counter = 0;
					sqlBatch = "";
				}
				if (debug && website != null) {
					website.writeToLog("ReportCriteriaModel.writeInclusionList 50");
				}
				conn.commit();
				if (debug && website != null) {
					website.writeToLog("ReportCriteriaModel.writeInclusionList 60");
				}
			}

		} catch (SQLException e) {
			if (website != null){
				website.writeToLog(e);
			}
			e.printStackTrace();
			id = 0;
			throw e;
		} finally {

			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					// IGNORE
				}
			}
			duplicateCheck.clear();
			duplicateCheck = null;
			
		}
		
		return id;
	}
	
	
	/**
	 * Finds the first name baseProcName plus N, starting at N = startProcId, that is absent from
	 * the non-system entries of rdb$procedures, and returns the name with N in a Pair. It throws
	 * once N passes 200. The name is concatenated into the query, so callers pass names already
	 * reduced to letters, digits and underscores.
	 */
	public static Pair getProcName(Statement stmt, String baseProcName, WebSite website, int startProcId) throws Exception {
		int counter = startProcId;
		String procName = baseProcName + counter;
		boolean procExists = true;
		
		ResultSet rs = null;
		while (procExists) {
			String sqlx = " select * from rdb$procedures " +
					"where (rdb$system_flag is null or rdb$system_flag = 0) "   +
					"and rdb$procedure_name = '" + procName + "'";
			try {
				rs = stmt.executeQuery(sqlx);
				if (!rs.next()) {
					procExists = false;
				}
				if (procExists) {
					counter++;
					if (counter > 200){
						Exception ee2 = new Exception("Virtual Host has too many open procedures for this customer: " + baseProcName);
						if (website != null){
							website.writeToLog(ee2);
						}
						throw ee2;
					}
					procName = baseProcName + counter;
				}	
			} finally{
				try {
					if (rs != null){
						rs.close();
					}
				} catch (Exception e){}
			}
			// Commits after each lookup, so the next lookup runs in a new transaction.
			stmt.getConnection().commit();
		}
		return new Pair(procName, new Integer(counter));
	}
	
	/**
	 * Turns procBody into a procedure named procName, runs it once through a select so its inserts
	 * execute and commit, then drops it. Up to 50 attempts are made: when creation fails, a new
	 * name is searched for and the create is retried. Once the procedure exists, any failure while
	 * running it drops it again and is rethrown.
	 */
	private void addPerformanceEnhancingProcedures(Statement stmt, int tempRecordGroupId, String baseProcName, String procName, String procBody, int numTimesRan, WebSite website, int procId) throws Exception {
		
		String sqlx = "";
		boolean procCreated = false;
		int maxLoop = 50;
		int loop = 0;
		int startProcId = procId;
		
		while (procCreated == false){
			loop++;
			if (loop > maxLoop){
				throw new Exception("Failed to generate report. Too many attempts to store procedure.");
			}
			
			// Drop any existing procedure with this name before creating it again.
			try {
				// Clears a leftover procedure of the same name; a failed drop, such as when none
				// exists, is rolled back and ignored.
				stmt.execute("drop procedure " + procName);
				stmt.getConnection().commit();
			} catch (Exception e){
				try { stmt.getConnection().rollback();} catch (Exception e1){}
			}
			
			try {
				// The procedure yields a single row with noid set to 1 after all inserts in the
				// body have run.
				sqlx = "CREATE procedure " + procName + " returns (noid integer) as ";
				sqlx += "begin ";
				sqlx += "noid = 0; ";
			
				sqlx += procBody;
				
				sqlx += " ";
				sqlx += " noid = 1; suspend; end";
				stmt.execute(sqlx);
				stmt.getConnection().commit();
				procCreated = true;
		
				// run it through to check that it executed ok
				int noid = 0;
				// Selecting from the selectable procedure is what executes the batched inserts;
				// the commit that follows makes them permanent.
				String sqly = "select noid from " + procName;
				try {
					ResultSet rs = stmt.executeQuery(sqly);
					if (rs.next()) {
						noid = 1;
					}
					stmt.getConnection().commit();
				} catch (Exception e){
					try { stmt.getConnection().rollback();} catch (Exception e1){}
					if (website != null){
						website.writeToLog(e);
					}
					if (website != null){
						website.writeToLog("Number blocks ran: " + numTimesRan + "   Last sql statement: " + sqlx);
					}
					throw e;
				}
				
			} catch (Exception ee){
				try { stmt.getConnection().rollback();} catch (Exception e1){}
				if (website != null){
					website.writeToLog(ee);
				}
				if (website != null){
					website.writeToLog(sqlx);
				}
				// Only a procedure that was created but failed to run is dropped and rethrown; a
				// failed creation falls through to the rename below and another attempt.
				if (procCreated){
					try {
						stmt.execute("drop procedure " + procName);
						stmt.getConnection().commit();
					} catch (Exception e1){
						try { stmt.getConnection().rollback();} catch (Exception e2){}
					}
					throw ee;
				}
			}
			
			if (procCreated == false){
				// The first search starts at procId; later ones start one past the suffix last
				// returned, so a name that failed to create is not offered again.
				Pair pair = getProcName(stmt, baseProcName,website, startProcId);
				procName = (String)pair.get(0);
				if (procName.length() > 30){
					// An over-long name is swapped for a timestamped one, as for the first choice
					// in writeInclusionList.
					procName = ("sp_vh_" + System.currentTimeMillis()).toUpperCase();
				}
				startProcId = ((Integer)pair.get(1)).intValue() + 1; 
			} 
		}
		// finally drop the procedure in a try/catch
		try {
			// Drop failures here are only logged, so the inserted rows stay committed even if the
			// procedure remains.
			stmt.execute("drop procedure " + procName);
			stmt.getConnection().commit();
		} catch (Exception e){
			try { stmt.getConnection().rollback();} catch (Exception e1){}
			if (website != null){
				website.writeToLog(e);
			}
		}
	}
	
	// Fields are separated by DELIM in the order that deserialise() reads them.
	@Override
	public String toString() {
		// inclusionList and the two other-criteria fields appear through their own toString
		// output; the trailing DELIM makes the split in deserialise yield one extra empty token.
		return (paramDate[0] == null ? "null" : sdf.format(paramDate[0])) + DELIM
				+ (paramDate[1] == null ? "null" : sdf.format(paramDate[1])) + DELIM
				+ (paramDatetime[0] == null ? "null" : sdf.format(paramDatetime[0])) + DELIM
				+ (paramDatetime[1] == null ? "null" : sdf.format(paramDatetime[1])) + DELIM
				+ dateHeading + DELIM + thirdLineDesc + DELIM + siteId + DELIM + tillId + DELIM + stockMoveId + DELIM
				+ (netPriceMode ? 1 : 0) + DELIM + rootId + DELIM + firstNRowsValue + DELIM
				+ (copyContentToClipboard ? 1 : 0) + DELIM + (skipParams ? 1 : 0) + DELIM + reportOutputFormat + DELIM
				+ sortOrder + DELIM + (isUseHostedReports ? 1 : 0) + DELIM + inclusionList + DELIM + otherCriteriaObject
				+ DELIM + otherCriteriaHashtable + DELIM;
	}

	/**
	 * Reads the fields in toString order. Tokens 0 to 5 must exist, and with seven or more tokens,
	 * every index up to 17 must exist too. A date that fails to parse, including the text "null",
	 * leaves the existing date in place rather than clearing it.
	 */
	public void deserialise(String serialString, WebSite website) {
		debugOut(website, "serialString", serialString);

		String[] token = serialString.split(java.util.regex.Pattern.quote(DELIM), -1); // empty fields keep their place

		if (token[0] != null) {
			try {
				paramDate[0] = sdf.parse(token[0]);
			} catch (Exception ignore) {
			}
		}
		if (token[1] != null) {
			try {
				paramDate[1] = sdf.parse(token[1]);
			} catch (Exception ignore) {
			}
		}
		if (token[2] != null) {
			try {
				paramDatetime[0] = sdf.parse(token[2]);
			} catch (Exception ignore) {
			}
		}
		if (token[3] != null) {
			try {
				paramDatetime[1] = sdf.parse(token[3]);
			} catch (Exception ignore) {
			}
		}
		debugOut(website, "paramDate[0]", paramDate[0]);
		debugOut(website, "paramDate[1]", paramDate[1]);
		debugOut(website, "paramDatetime[0]", paramDatetime[0]);
		debugOut(website, "paramDatetime[1]", paramDatetime[1]);
		dateHeading = applyStringToken(token[4]);
		thirdLineDesc = applyStringToken(token[5]);
		// Short strings, holding only dates and the two descriptions, get these defaults; hosted
		// reports default to true here but false on a new instance.
		if (token.length < 7) {
			siteId = "-1";
			tillId = "-1";
			stockMoveId = "-1";
			netPriceMode = false;
			rootId = "0";
			firstNRowsValue = 0;
			copyContentToClipboard = false;
			skipParams = false;
			reportOutputFormat = 0;
			sortOrder = "";
			isUseHostedReports = true;
			setInclusionList("");

		} else {
			siteId = applyStringToken(token[6]);
			tillId = applyStringToken(token[7]);
			stockMoveId = applyStringToken(token[8]);
			netPriceMode = "1".equals(token[9]);
			// rootId is taken as written, so the text "null" stays a string rather than becoming
			// null.
			rootId = token[10];
			try {
				// An unparsable number keeps the previous value, as for reportOutputFormat below.
				firstNRowsValue = Integer.parseInt(token[11]);
			} catch (NumberFormatException e) {
				/* IGNORE */ }
			copyContentToClipboard = "1".equals(token[12]);
			skipParams = "1".equals(token[13]);
			try {
				reportOutputFormat = Integer.parseInt(token[14]);
			} catch (NumberFormatException e) {
				/* IGNORE */ }
			sortOrder = applyStringToken(token[15]);
			isUseHostedReports = "1".equals(token[16]);
			// token[17] is the ArrayList.toString text written by toString, brackets included.
			setInclusionList(token[17]);

		}

		debugOut(website, "dateHeading", dateHeading);
		debugOut(website, "thirdLineDesc", thirdLineDesc);
		debugOut(website, "siteId", siteId);
		debugOut(website, "tillId", tillId);
		debugOut(website, "stockMoveId", stockMoveId);
		debugOut(website, "netPriceMode", netPriceMode);
		debugOut(website, "rootId", rootId);
		debugOut(website, "firstNRowsValue", firstNRowsValue);
		debugOut(website, "copyContentToClipboard", copyContentToClipboard);
		debugOut(website, "skipParams", skipParams);
		debugOut(website, "reportOutputFormat", reportOutputFormat);
		debugOut(website, "sortOrder", sortOrder);
		debugOut(website, "isUseHostedReports", isUseHostedReports);
		debugOut(website, "inclusionList size", getInclusionList() != null ? getInclusionList().size() : 0);

		// These are not read from the string; any tokens after index 17 are ignored.
		otherCriteriaObject = null;
		otherCriteriaHashtable = null;
		debugOut(website, "otherCriteriaObject", otherCriteriaObject);
		debugOut(website, "otherCriteriaHashtable", otherCriteriaHashtable);

	}

	/**
	 * Maps the literal "null" that toString writes for null strings, in any letter case, back to
	 * null.
	 */
	public String applyStringToken(String token) {
		if (token == null) {
			return null;
		}
		if (token.equalsIgnoreCase("null")) {
			return null;
		} else {
			return token;
		}
	}

	/**
	 * Logging goes only to the website log, and nothing is written when website is null.
	 */
	public void debugOut(WebSite website, String tokenName, Object token) {
		if (website == null) {
			return;
		}
		website.writeToLog(tokenName + ": " + token);
	}

}
