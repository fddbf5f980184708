/*
 * Extracts the table name, key column, key value and column/value pairs from lower-case insert,
 * update and delete statements using regular expressions, and rebuilds statements from those
 * parts. Each method picks the statement kind from the sql's leading word, so input must begin
 * exactly with insert, update or delete. convertInsertToUpdateOrRevert combines
 * getTableNameFromSql, getPrimaryColumnNameFromSql, getPrimaryKeyIdFromSql and getColumnAndValues
 * to turn an insert into an update keyed on its first column, or an update into an insert. getSql
 * builds the same shapes from caller-supplied parts, and smaller helpers count $$BLOB$$ markers,
 * strip control characters and locate BLOB_ITEM columns.
 */
package co.obvanex.model.dataexchange.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlAnaylzer {
	
	/**
	 * Selects which statement shape getSql builds.
	 */
	public enum SqlType {insert, update}
	
	// -- Regexp for insert
	// the table primary column name
	// [2_3456] ==> [ matches 2 or _ or 3 or 4 or 5 or 6 ] 
	// \\( ==> this stands for ( and it need to use two \\
	// (?= ==> Matches if the current position in the string is followed by a match for 
	// , or :, or ) or ? ==> [,:)?] means either one of ,:)? is matched
	// (?=\)\svalues) ==> look forward for string ')values'
	// (?<=\s\() ==> look backward for string space followed by '('
	static final Pattern REGEX_PATTERN_FIND_TABLE_PRIMARY_COLUMN_NAME_FROM_INSERT_STATEMENT = 
			Pattern.compile("(?<=\\()[a-z_A-Z]+(?=\\s*,)");
	// the table primary column's value (the primary column is always the first one and value type is number, not composite parameters)
	static final Pattern REGEX_PATTERN_FIND_TABLE_PRIMARY_KEY_ID_FROM_INSERT_STATEMENT =
			Pattern.compile("(?<=\\()[\\-0-9]+(?=\\s*,)");
	// the table name
	static final Pattern REGEX_PATTERN_FIND_TABLE_NAME_FROM_INSERT_STATEMENT = 
			Pattern.compile("(?<=insert\\sinto\\s)[a-z_A-Z]+\\s*(?=\\()");
	// the table column names
	static final Pattern REGEX_PATTERN_FIND_COLUMN_NAMES_FROM_INSERT_STATEMENT =
			Pattern.compile("(?<=\\s\\()[a-z_A-Z0-9,\\s]+(?=\\)\\svalues)");
	// the table column values, the gready mode works best, look for the values group which is matched by the gready function
	static final Pattern REGEX_PATTERN_FIND_COLUMN_VALUES_FROM_INSERT_STATEMENT =
			Pattern.compile("(?<=\\svalues\\s\\()[\\w\\W]+(?=\\))");
	
	
	// -- Regexp for update
	// the table name
	static final Pattern REGEX_PATTERN_FIND_TABLE_NAME_FROM_UPDATE_STATEMENT = 
			Pattern.compile("(?<=update\\s)[a-z_A-Z]+(?=\\s+set\\s+)");
	// the table primary column name
	static final Pattern REGEX_PATTERN_FIND_TABLE_PRIMARY_COLUMN_NAME_FROM_UPDATE_STATEMENT = 
			Pattern.compile("(?<=where\\s)[a-z_A-Z]+(?=\\s*\\=\\s*)");
	// the table primary key column and its value: column_name = id
	static final Pattern REGEX_PATTERN_FIND_TABLE_PRIMARY_KEY_ID_FROM_UPDATE_STATEMENT =
			Pattern.compile("(?<=where\\s)[a-z_A-Z]+\\s*=\\s*[\\-0-9]+(?=\\s*)");
	// the column names:values pairs, have to use \w older wise, "label into local" will be split into two pairs
	static final Pattern REGEX_PATTERN_FIND_COLUMN_NAME_AND_VALUES_FROM_UPDATE_STATEMENT =
			Pattern.compile("(?<=\\sset\\s)[\\w\\W]+");
	/**
	 * The negative lookahead rejects any where that has another where after it, so only the final
	 * ' where ' matches; the update parser replaces it with a comma so the key pair splits like a
	 * set pair.
	 */
	static final Pattern REGEX_PATTERN_FIND_THE_LAST_WHERE_FROM_UPDATE_STATEMENT = Pattern.compile("\\swhere\\s(?!.*where)");
	/**
	 * Matches name=' with no space around '=', which tells the update parser that a piece opens a
	 * quoted value.
	 */
	static final Pattern REGEX_PATTERN_FIND_THE_START_QUOTE = Pattern.compile("[a-zA-Z\\d_]+=\\'");
	
	
	// -- Regexp for delete
	// the table name
	static final Pattern REGEX_PATTERN_FIND_TABLE_NAME_FROM_DELETE_STATEMENT = 
			Pattern.compile("(?<=delete\\sfrom\\s)[a-zA-Z_]+(?=\\s)");
	// the table primary column name
	static final Pattern REGEX_PATTERN_FIND_TABLE_PRIMARY_COLUMN_NAME_FROM_DELETE_STATEMENT = 
			Pattern.compile("(?<=where\\s)[a-zA-Z_]+(?==)");
	// the table primary key column and its value: column_name = id
	static final Pattern REGEX_PATTERN_FIND_TABLE_PRIMARY_KEY_ID_FROM_DELETE_STATEMENT =
			Pattern.compile("(?<==)[\\-0-9]+");
	/**
	 * Matches a trailing ,'digits-and-colons','digits-and-colons','letters') tail, the shape of
	 * the created_on, created_on_offset and created_by values in the example insert.
	 */
	static final Pattern REGEX_PATTERN_FIND_TABLE_CREATED_ON_BY =
			Pattern.compile(",\'[\\d-:\\s]+\',\'[\\d-:\\s]+\',\'[a-zA-Z]+\'\\)");
	
	/**
	 * Literal $$BLOB$$ marker, counted by getNumberOfByteParameters.
	 */
	static final Pattern REGEX_PATTERN_FIND_BLOB_PARAMETERS = Pattern.compile("\\$\\$BLOB\\$\\$");
	/**
	 * The lookbehind skips BLOB_ITEM when it is preceded by '_', so SMALL_BLOB_ITEM is not taken
	 * for a BLOB_ITEM column.
	 */
	static final Pattern REGEX_PATTERN_FIND_BLOB_ITEM_COLUMN = Pattern.compile("(?<!_)BLOB_ITEM");
	static final Pattern REGEX_PATTERN_FIND_SMALL_BLOB_ITEM_COLUMN = Pattern.compile("SMALL_BLOB_ITEM");
	
	/**
	 * Reluctant match from one quote to the next, so each quoted value is taken on its own even
	 * when it holds commas or line breaks.
	 */
	static final Pattern REGEX_PATTERN_FIND_QUOTE_WRAPPED_STRING_VALUE = Pattern.compile("\'[\\s\\S]*?\'");
	
	/**
	 * Covers code points 0 to 31, which include tab, carriage return and line feed.
	 */
	static final Pattern REGEX_PATTERN_REMOVE_LOW_END_ASCII_CONTROL_CHARS = Pattern.compile("[\\x00-\\x1F]");
	
	/**
	 * Stands in for each quoted insert value while the value list is split on commas.
	 */
	private static final String STRING_VALUE_TOKEN = "=@STRING@=";
	
	/**
	 * Returns null for any other leading word or when nothing matches; trim drops spaces the
	 * insert pattern may capture before '('.
	 */
	public static String getTableNameFromSql(String sql) {

		Matcher matcher = null;
	    if (sql.startsWith("insert")) matcher = REGEX_PATTERN_FIND_TABLE_NAME_FROM_INSERT_STATEMENT.matcher(sql);
	    else if (sql.startsWith("update")) matcher = REGEX_PATTERN_FIND_TABLE_NAME_FROM_UPDATE_STATEMENT.matcher(sql);
	    else if (sql.startsWith("delete")) matcher = REGEX_PATTERN_FIND_TABLE_NAME_FROM_DELETE_STATEMENT.matcher(sql);
	    
	    if (matcher != null && matcher.find()) {
	    	return matcher.group().trim();
	    }
		
		return null;
	}
	
	public static String getPrimaryColumnNameFromSql(String sql) {
		Matcher matcher = null;
	    if (sql.startsWith("insert")) matcher = REGEX_PATTERN_FIND_TABLE_PRIMARY_COLUMN_NAME_FROM_INSERT_STATEMENT.matcher(sql);
	    else if (sql.startsWith("update")) matcher = REGEX_PATTERN_FIND_TABLE_PRIMARY_COLUMN_NAME_FROM_UPDATE_STATEMENT.matcher(sql);
	    else if (sql.startsWith("delete")) matcher = REGEX_PATTERN_FIND_TABLE_PRIMARY_COLUMN_NAME_FROM_DELETE_STATEMENT.matcher(sql);
	    
	    if (matcher != null && matcher.find()) {
	    	return matcher.group().trim();
	    }
	    
		return null;
	}
	
	/**
	 * Returns null when nothing matches, and a number outside int range throws
	 * NumberFormatException. For update the match is the whole pair, so the column name and '='
	 * are removed first: 'where item_id = 42' gives 'item_id = 42', then ' 42', then 42.
	 */
	public static Integer getPrimaryKeyIdFromSql(String sql) {
		Matcher matcher = null;
	    Integer toReturn = null;
	    if (sql.startsWith("insert")) {
	    	matcher = REGEX_PATTERN_FIND_TABLE_PRIMARY_KEY_ID_FROM_INSERT_STATEMENT.matcher(sql);
	    	if (matcher.find()) toReturn = Integer.parseInt(matcher.group());
	    } else if (sql.startsWith("update")) {
	    	matcher = REGEX_PATTERN_FIND_TABLE_PRIMARY_KEY_ID_FROM_UPDATE_STATEMENT.matcher(sql);
	    	if (matcher.find()) {
	    		String matched = matcher.group();
	    		matched = matched.replace(getPrimaryColumnNameFromSql(sql), "").replace("=", "").trim();
	    		toReturn = Integer.parseInt(matched);
	    	}
	    } else if (sql.startsWith("delete")) {
	    	matcher = REGEX_PATTERN_FIND_TABLE_PRIMARY_KEY_ID_FROM_DELETE_STATEMENT.matcher(sql);
	    	if (matcher.find()) toReturn = Integer.parseInt(matcher.group());
	    }
		
		return toReturn;
	}
	
	/**
	 * Example: a statement with two $$BLOB$$ markers gives 2.
	 */
	public static Integer getNumberOfByteParameters(String sql) {
	    Matcher matcher = REGEX_PATTERN_FIND_BLOB_PARAMETERS.matcher(sql);
	    int count = 0;
	    while (matcher.find()) count++;
	    return count;
	}
	
	public static String removeControlChars(String sql) {
		Matcher matcher = REGEX_PATTERN_REMOVE_LOW_END_ASCII_CONTROL_CHARS.matcher(sql);
		// Checking find first returns the original string unchanged when there is nothing to
		// strip.
		if (matcher.find()) {
			return matcher.replaceAll("");
		}
		return sql;
	}
	
	/**
	 * For insert, maps each listed column to its value text with quotes kept. For update, maps
	 * each set column and also the where key column. Names are not trimmed, so a name that
	 * followed ', ' keeps its leading space. Any other leading word yields an empty map.
	 */
	public static HashMap<String, String> getColumnAndValues(String sql) throws SqlAnaylzerException {
		HashMap<String, String> toReturn = new HashMap<>();
		Matcher matcher = null;

	    if (sql.startsWith("insert")) {
	    	matcher = REGEX_PATTERN_FIND_COLUMN_NAMES_FROM_INSERT_STATEMENT.matcher(sql);
	    	String columnNames = null;
	    	if (matcher.find()) columnNames = matcher.group();
	    	
	    	matcher.reset();
	    	matcher = REGEX_PATTERN_FIND_COLUMN_VALUES_FROM_INSERT_STATEMENT.matcher(sql);
	    	String columnValues = null;
	    	if (matcher.find()) columnValues = matcher.group();
	    	
	    	if (columnNames == null || columnValues == null) throw new SqlAnaylzerException("Failed to retrieve column and values from the following sql:" + sql);
	    	
	    	matcher = REGEX_PATTERN_FIND_QUOTE_WRAPPED_STRING_VALUE.matcher(columnValues);
	    	ArrayList<String> stringValues = new ArrayList<>();
			while (matcher.find()) stringValues.add(matcher.group());
			
			// Example: values 229,1,'a,b' become 229,1,=@STRING@=, so the comma inside the quotes
			// no longer splits; the saved quoted texts are put back in order below.
			if (stringValues.size() > 0) columnValues = matcher.replaceAll(STRING_VALUE_TOKEN);
	    	
	    	String[] names = columnNames.split(",");
	    	String[] values = columnValues.split(",");
	    	
	    	if (values.length != names.length)
	    		throw new SqlAnaylzerException("Values number is not matching column names number: " + sql);
	    	
	    	int counter = 0;
	    	for (int i = 0; i < names.length; i++) {
	    		// counter walks stringValues in the same left-to-right order in which the tokens
	    		// replaced them.
	    		if (values[i].equals(STRING_VALUE_TOKEN)) {
	    			toReturn.put(names[i], stringValues.get(counter));
	    			counter++;
	    		} else
	    			toReturn.put(names[i], values[i]);
	    	}
	    } else if (sql.startsWith("update")) {
	    	matcher = REGEX_PATTERN_FIND_COLUMN_NAME_AND_VALUES_FROM_UPDATE_STATEMENT.matcher(sql);
	    	if (matcher.find()) {
	    		String columnNameAndValues = matcher.group();
	    		
	    		matcher.reset();
	    		matcher = REGEX_PATTERN_FIND_THE_LAST_WHERE_FROM_UPDATE_STATEMENT.matcher(columnNameAndValues);
	    		if (matcher.find()) {
	    			// Turning the last ' where ' into a comma makes 'id=6' the final piece. If no
	    			// where is found, the map stays empty.
	    			columnNameAndValues = matcher.replaceAll(",");
	    		
	    			String[] splits = columnNameAndValues.split(",");
	    			//col_name = 'xxx' or col_name = $$BLOB$$
	    			try {
	    				String v = null;
	    				for (int i = 0; i < splits.length; i++) {
	    					matcher.reset();
	    					matcher = REGEX_PATTERN_FIND_THE_START_QUOTE.matcher(splits[i]);
	    					// A piece that opens a quote but does not end with one belongs to a
	    					// value that the split cut at an inner comma. v gathers the pieces,
	    					// restoring each comma, until a piece ending in a quote closes the
	    					// value. Example: code='a, b' splits into code='a and ' b'', which are
	    					// rejoined as code='a, b'.
	    					if (matcher.find() && !splits[i].endsWith("'")) {
	    						v = splits[i] + ",";
	    					} else if (v == null) {
	    						// A piece outside any open quote is a whole name=value pair. A
	    						// piece with no '=' makes getColumnName throw, and that surfaces
	    						// as SqlAnaylzerException below.
	    						toReturn.put(getColumnName(splits[i]), getColumnValue(splits[i]));
	    					} else if (splits[i].endsWith("'")) {
	    						v += splits[i];
	    						toReturn.put(getColumnName(v), getColumnValue(v));
	    						v = null;
	    					} else {
	    						v += splits[i] + ",";
	    					}
	    				}
	    			
	    			} catch (Exception e) {
	    				throw new SqlAnaylzerException("Failed to retrieve column and values pair from the following sql:" + sql);
	    			}
	    		}
	    	} else {
	    		throw new SqlAnaylzerException("Failed to retrieve column and values from the following sql:" + sql);
	    	}
	    }
		
		return toReturn;
	}
	
	/**
	 * Splits at the first '=', so any '=' inside the value stays with the value.
	 */
	private static String getColumnName(String content) {
		return content.substring(0, content.indexOf("="));
	}
	
	private static String getColumnValue(String content) {
		return content.substring(content.indexOf("=") + 1, content.length());
	}
	
	/**
	 * An insert becomes 'update table set col=val,... where key=id' without the key column. An
	 * update becomes an insert that lists every set column plus the where key column, since
	 * getColumnAndValues includes that column. Column order follows HashMap iteration, not the
	 * source statement, and any other leading word throws SqlAnaylzerException.
	 */
	public static String convertInsertToUpdateOrRevert(String sql) throws SqlAnaylzerException {
		// -- Insert SQL
		// insert into canty_res_material (canty_res_material_id, lead_id, canty_res_material_code, created_on, created_on_offset, created_by)
		// values (229,1,'AMEND','2016-09-21 10:47:59','02:00','user')
		// -- Update SQL
		// update canty_res_material set lead_id=16, canty_res_material_code='a
		// M-TEST
		// ', created_on='2016-06-28 17:00:02', created_on_offset='01:00', created_by='user'
		// where canty_res_material_id=6
		
		String tableName = getTableNameFromSql(sql);
		if (sql.startsWith("insert")) {
			StringBuilder newColumnBuilder = new StringBuilder();
			newColumnBuilder.append("update " + tableName + " set ");
						
			String primaryKeyColumn = getPrimaryColumnNameFromSql(sql);
			// Unboxing to int throws NullPointerException when no key number was found.
			int primaryKeyId = getPrimaryKeyIdFromSql(sql);
			// col:val
			HashMap<String, String> columnAndValues = getColumnAndValues(sql);
			
			Set set = columnAndValues.entrySet();
		    Iterator it = set.iterator();
		    while(it.hasNext()){
		       Map.Entry pairs = (Map.Entry)it.next();
		       String cName = (String) pairs.getKey();
		       String value = (String) pairs.getValue();
		       // trim is needed because names from the insert list carry the space that followed
		       // each comma.
		       if (!cName.trim().equalsIgnoreCase(primaryKeyColumn))
		    	   newColumnBuilder.append(cName + "=" + value + ",");
		    }
		    
		    if (newColumnBuilder.charAt(newColumnBuilder.length() - 1) == ',') newColumnBuilder.deleteCharAt(newColumnBuilder.length() - 1);
		    
		    // Example with the insert above: the statement ends ' where
		    // canty_res_material_id=229'.
		    newColumnBuilder.append(" where " + primaryKeyColumn + "=" + primaryKeyId);

		    return newColumnBuilder.toString();
		} else if (sql.startsWith("update")) {
			StringBuilder newColumnBuilder = new StringBuilder();
			
			newColumnBuilder.append("insert into " + tableName + " (");
			
			StringBuilder valueBuilder = new StringBuilder();
			valueBuilder.append(" values (");
			
			String primaryKeyColumn = getPrimaryColumnNameFromSql(sql);
			int primaryKeyId = getPrimaryKeyIdFromSql(sql);
			// col:val
			HashMap<String, String> columnAndValues = getColumnAndValues(sql);
			
			Set set = columnAndValues.entrySet();
		    Iterator it = set.iterator();
		    while(it.hasNext()){
		       Map.Entry pairs = (Map.Entry)it.next();
		       String cName = (String) pairs.getKey();
		       String value = (String) pairs.getValue();
		    	   newColumnBuilder.append(cName + ",");
		    	   valueBuilder.append(value + ",");
		    }
		    
		    if (newColumnBuilder.charAt(newColumnBuilder.length() - 1) == ',') newColumnBuilder.deleteCharAt(newColumnBuilder.length() - 1);
		    newColumnBuilder.append(")");
		    
		    if (valueBuilder.charAt(valueBuilder.length() - 1) == ',') valueBuilder.deleteCharAt(valueBuilder.length() - 1);
		    valueBuilder.append(")");
		    
		    newColumnBuilder.append(valueBuilder.toString());

		    return newColumnBuilder.toString();
		}
		throw new SqlAnaylzerException("Failed to convert sql:" + sql);
	}

	/**
	 * For insert, the key column and id are written first, followed by each other map entry. For
	 * update, each non-key entry goes into set and the key into where. Values are copied verbatim,
	 * so string values must already be quoted. A null sqlType yields an empty string.
	 */
	public static String getSql(SqlType sqlType, String tableName, String primaryKeyColumn, int primaryKeyId,
			HashMap<String, String> columnAndValues) {
		StringBuilder newColumnBuilder = new StringBuilder();
		
		if (sqlType == SqlType.insert) {
			StringBuilder valueBuilder = new StringBuilder();
			valueBuilder.append(" values (" + primaryKeyId + ",");
			
			newColumnBuilder.append(primaryKeyColumn + ",");
			
			Set set = columnAndValues.entrySet();
		    Iterator it = set.iterator();
		    while(it.hasNext()){
		       Map.Entry pairs = (Map.Entry)it.next();
		       String cName = (String) pairs.getKey();
		       if (!cName.equalsIgnoreCase(primaryKeyColumn)) {
		    	   String value = (String) pairs.getValue();
		    	   
		    	   newColumnBuilder.append(cName + ",");
		    	   valueBuilder.append(value + ",");
		       }
		    }
		    
		    if (newColumnBuilder.charAt(newColumnBuilder.length() - 1) == ',') newColumnBuilder.deleteCharAt(newColumnBuilder.length() - 1);
		    newColumnBuilder.append(")");
		    
		    if (valueBuilder.charAt(valueBuilder.length() - 1) == ',') valueBuilder.deleteCharAt(valueBuilder.length() - 1);
		    valueBuilder.append(")");
		    
		    newColumnBuilder.append(valueBuilder.toString());
		    // The prefix is inserted at position 0 last, because the column list had to be built
		    // first alongside the values.
		    newColumnBuilder.insert(0, "insert into " + tableName + " (");
		} else if (sqlType == SqlType.update) {
			newColumnBuilder.append("update " + tableName + " set ");
			
			Set set = columnAndValues.entrySet();
		    Iterator it = set.iterator();
		    while(it.hasNext()){
		       Map.Entry pairs = (Map.Entry)it.next();
		       String cName = (String) pairs.getKey();
		       String value = (String) pairs.getValue();
		       if (!cName.trim().equalsIgnoreCase(primaryKeyColumn))
		    	   newColumnBuilder.append(cName + "=" + value + ",");
		    }
		    
		    if (newColumnBuilder.charAt(newColumnBuilder.length() - 1) == ',') newColumnBuilder.deleteCharAt(newColumnBuilder.length() - 1);
		    
		    newColumnBuilder.append(" where " + primaryKeyColumn + "=" + primaryKeyId);
		    
		}
		
		return newColumnBuilder.toString();
	}
	
	/**
	 * Returns the character index of the first BLOB_ITEM not preceded by '_', or -1 when there is
	 * none.
	 */
	public static int getBlobItemColumnLocation(String sql) {
		Matcher matcher = REGEX_PATTERN_FIND_BLOB_ITEM_COLUMN.matcher(sql);
		if (matcher.find()) {
			return matcher.start();
		}
		return -1;
	}
	
	/**
	 * Returns the index of the first SMALL_BLOB_ITEM, or -1; a plain BLOB_ITEM elsewhere does not
	 * affect the result.
	 */
	public static int getSmallBlobItemColumnLocation(String sql) {
		Matcher matcher = REGEX_PATTERN_FIND_SMALL_BLOB_ITEM_COLUMN.matcher(sql);
		if (matcher.find()) {
			return matcher.start();
		}
		return -1;
	}
}
