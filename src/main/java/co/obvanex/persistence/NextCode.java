/*
 * Keeps a running code per code type in the next_code table and hands it out, optionally advancing
 * the stored value. The get and set methods read a row by type id through the base class and write
 * it back with update. The backfill method first pads five-character vendor article codes and
 * seeds the counter from the last existing code. It then gives each uncoded article the next code
 * under a progress bar whose stop button ends the loop. A separate static helper builds key
 * strings from a till id and a millisecond time.
 */
package co.obvanex.persistence;

import co.obvanex.model.utils.ProgressBar;
import co.obvanex.model.utils.helpers.NumberHelper;

import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Random;

public class NextCode extends AbstractPersistenceObject {
	public static final String TABLE_NAME = "next_code";
	
	public static final String ID_GENERATOR_NAME = "gen_next_code_id";
	
	public static final String NEXT_CODE_ID = "next_code_id";
	public static final String NEXT_CODE = "next_code";

	public static final int NEXT_CODE_TYPE_VENDOR_ARTICLE_CODE = 1;
	
	/**
	 * The progress bar's listener sets this flag and the backfill loop reads it; each run clears
	 * it first.
	 */
	boolean stopPressed = false;

	public NextCode(PersistenceManager persistenceManager) throws Exception {
		super(persistenceManager);
		setTableName(TABLE_NAME);
		setIDGeneratorName(ID_GENERATOR_NAME);
		setColumnList(new String[] {NEXT_CODE_ID,NEXT_CODE});
		setColumnLabelsList(new String[] {"Next Code Id","Next Code"});
		setPrimaryKeyColumnName(NEXT_CODE_ID);
	}
	
	public String getNextNumber(int nextCodeType, boolean increment) throws SQLException {
		Hashtable row = getRow(nextCodeType);
		// Row values are keyed by the alias plus the column name, so the code is read and written
		// under getAlias() + ".next_code".
		String code = (String)row.get(getAlias() + "." + NEXT_CODE);
		if (increment) {
			String nextCode = NumberHelper.increment(code);
			row.put(getAlias() + "." + NEXT_CODE,nextCode);
			update(row);
		}
		// The value returned is the one stored before the increment, so the table always holds the
		// next code to hand out.
		return code;
	}

	public String getNextNumber(int nextCodeType) throws SQLException {
		return this.getNextNumber(nextCodeType, true);	
	}
	
	public String setNextNumber(int nextCodeType, String code) throws SQLException {
		Hashtable row = getRow(nextCodeType);
		// The given code overwrites the stored one without any check and becomes the next value
		// handed out.
		row.put(getAlias() + "." + NEXT_CODE,code);
		update(row);
		return code;
	}

	public void updateAllArticlesWithNoCodeWithNextCode(final Container parent) throws Exception {
		stopPressed = false;
		PersistenceManager pm = new PersistenceManager(true);
		// The query is ordered by code, so after the loop vaCode holds the highest existing code
		// in string order. Its where clause excludes null codes, so length() is always safe to
		// call on vaCode.
		String sql = "select va.vendor_article_id, va.short_description, va.vendor_article_code from vendor_article va, article a where va.article_id = a.article_id and va.vendor_id = 1 and a.article_type_domain_id = 1010 and va.vendor_article_code is not null order by va.vendor_article_code";
		Statement stmt = pm.getConnection().createStatement();
		Statement stmt1 = pm.getConnection().createStatement();
		try {
			ResultSet rs = stmt.executeQuery(sql);
			String vaCode = null;
			while (rs.next()) {
				int vaId = rs.getInt(1);
				vaCode = rs.getString(3);
				// Five-character codes get a trailing zero, so "12345" becomes "123450".
				if (vaCode.length() == 5) {
					String sqlUpd = "update vendor_article set vendor_article_code = '"+vaCode+"0' where vendor_article_id = " + vaId;
					stmt1.executeUpdate(sqlUpd);
				}
			}
			// vaCode is still null only when no coded article exists, and in that case the counter
			// is left unchanged.
			if (vaCode != null) {
				String nextCode = vaCode;
				if (vaCode.length() == 5)
					nextCode = vaCode + "0";
				// This update has no where clause, so every next_code row is set to the last code,
				// padded the same way as the articles.
				String sqlUpd = "update next_code set next_code = '"+nextCode+"'";
				stmt1.executeUpdate(sqlUpd);
				pm.commit();
				// After the commit, this call hands back the last used code and discards it,
				// advancing the counter. The first code given out below is therefore past every
				// existing one.
				pm.getNextCode().getNextNumber(NextCode.NEXT_CODE_TYPE_VENDOR_ARTICLE_CODE);
			}
			// The count comes first to size the progress bar and to skip the bar entirely when no
			// article lacks a code.
			String presql = "select count(1) from vendor_article va, article a where va.article_id = a.article_id and va.vendor_id = 1 and a.article_type_domain_id = 1010 and va.vendor_article_code is null";
			sql = "select va.vendor_article_id, va.short_description from vendor_article va, article a where va.article_id = a.article_id and va.vendor_id = 1 and a.article_type_domain_id = 1010 and va.vendor_article_code is null";
			int count = 0;
			rs = stmt.executeQuery(presql);
			if (rs.next())
				count = rs.getInt(1);
			if (count > 0) {
		        ProgressBar pb = new ProgressBar(count, true, 20, 60, true,  "Updating Article Codes", null);
		        pb.setLocationRelativeTo(parent);
		        pb.showStopButton("STOP! (you may resume at any time)");
		        pb.addPropertyChangeListener("stop button", new PropertyChangeListener() {
		    		public void propertyChange(PropertyChangeEvent evt) {
		    	        // The flag is checked only after the current article's update, so stopping
		    	        // never leaves a code taken but unassigned.
		    	        stopPressed = true;
		    		}
		    	});
	    		pb.enableStopButton();
			
				rs = stmt.executeQuery(sql);
				while (rs.next()) {
					int vaId = rs.getInt(1);
					String shortDesc = rs.getString(2);
					String nextCode = pm.getNextCode().getNextNumber(NextCode.NEXT_CODE_TYPE_VENDOR_ARTICLE_CODE);
					String sqlUpd = "update vendor_article set vendor_article_code = '"+nextCode+"' where vendor_article_id = " + vaId;
					stmt1.executeUpdate(sqlUpd);
					pb.increment("Set code of " + nextCode + " for " + shortDesc);
					if (stopPressed)
						break;
				}
				pb.refresh();
			}
		} finally {
			stmt1.close();
			stmt.close();
			// This commit runs even after an exception, so codes assigned before a stop or a
			// failure are kept. A later run resumes with the articles whose code is still null.
			pm.commit();
		}
	}

	
	public static String getUniqueKeyCode(PersistenceManager pm) {
		int tillId = pm.getDefaultTillId();
		long currentTimeInMillis = PersistenceManager.getTimeInMillis();
		return getUniqueKeyCode(tillId, currentTimeInMillis);
	}
	
	
	/**
	 * Builds the key from the decimal digits of the time, turns up to four of them into letters,
	 * and adds a prefix. For example, with till 7 and a time of 4321, changing only the '2' gives
	 * VK7T43C1.
	 */
	public static String getUniqueKeyCode(int tillId, long currentTimeInMillis) {
		Random random = new Random();
		int convertToChar;
		String left;
		char mid ;
		String right;
		int charToConvert1;
		String voucherKey = new StringBuilder().append(currentTimeInMillis).toString();
		// replace digits at four random positions with letters ('0' -> 'A', '1' -> 'K', ..., '8' -> 'N', '9' -> 'J')
		for (int i = 1; i < 5; i++) {
			// Positions may repeat across rounds. Hitting a position that already holds a letter
			// makes parseInt throw, and that round changes nothing, so fewer than four letters can
			// result.
			convertToChar = random.nextInt(voucherKey.length());
			left = voucherKey.substring(0, convertToChar);
		try{
				// A digit d becomes the character 'A' + d; only 'B' and 'I' are then swapped for
				// 'K' and 'N'.
				charToConvert1 = 'A' + Integer.parseInt(new StringBuilder().append(voucherKey.substring(convertToChar,convertToChar+1).toCharArray()[0]).toString());
				mid = (char) (charToConvert1);
				if (new StringBuilder().append(mid).toString().equals("B"))
					mid =  "K".toCharArray()[0];
				if (new StringBuilder().append(mid).toString().equals("I"))
					mid = "N".toCharArray()[0];
				right = voucherKey.substring(convertToChar +1);
				voucherKey = left + mid + right;
			} catch (NumberFormatException e) {
			}
		}
		// prefix with "VK", the till id and "T"
	    voucherKey = "VK" + tillId + "T" + voucherKey;
		return voucherKey;
	}
}
