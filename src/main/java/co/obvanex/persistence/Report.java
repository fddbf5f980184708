package co.obvanex.persistence;

import co.obvanex.model.TillPanelModelInterface;
import co.obvanex.model.utils.PDFWriter;
import co.obvanex.model.utils.helpers.StringHelper;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * One report's definition: title, query, column headings, sort arrays and output options. Most
 * fields are package-visible and are set after construction through the setters below.
 */
public class Report {
	
	public int paramPeriodType = 0;
	
	public int paramLocationType = 0;
	
	String report; // e.g. Daily Totals, Monthly Graphs - Best Selling Article etc
	
	String sql;
	
	String totalSQL;
	
	String[][] sortArrays;
	
	String[] colHeadings;
	
	PDFWriter pdfWriter;
	
	// if defined - overrides the default column widths
	public float[] overrideColWidthPercs;
	
	boolean includeArchiveGroups = true;
	
	boolean tempRecordsGroupRequired = true; // is true by default. You must specifically set it false for the report, if you don't want a temporary tables group
	
	String specialValue = null;
	
	String specialValue1 = null;
	
	boolean suppressTotals = false; // if true totals in the last row are suppressed

	String fileName = "report"; // used unless one is set

	String secondLineDesc = null;
	
	String thirdLineDesc = null;

	/**
	 * Defaults to over-the-counter selling until setSellingMode is called.
	 */
	private TillPanelModelInterface.TransactionSellingMode sellingMode = TillPanelModelInterface.TransactionSellingMode.OverCounter;
	
	/* overrides additional column headers.  Key is col idx, value is col titles
	 * NOTE: col idx refers to the 0 based idx of sql columns BEFORE the additional cols are added.  Therefore column heading 0 would be inserted to the left of the original Col 0.
	 */
	Hashtable<Integer, ArrayList<Object>> additionalColumnHeaders = new Hashtable<Integer, ArrayList<Object>>();

	/* cols that use an average of the rows for a total at the end (normally sums are used)
	 * If the column AND the column to it's right are used the total will be a percentage
	 */
	ArrayList<Integer> totalRowUseAverageForCols = new ArrayList<Integer>(); 
 
	public final Reports reports;

	public Report(Reports reports, String report, int paramPeriodType, int paramLocationType, String sql, String[] colHeadings, String[][] sortArrays) {
		// A new PDFWriter is supplied whenever the caller gives none.
		this(reports, report, paramPeriodType, paramLocationType, sql, colHeadings, sortArrays, new PDFWriter());

	}

	public Report(Reports reports, String report, int paramPeriodType, int paramLocationType, String sql, String[] colHeadings, String[][] sortArrays, PDFWriter pdfWriter) {
		// An empty array, never null, is passed when no widths are given. overrideColWidthPercs is
		// therefore non-null unless a caller sets it to null later.
		this(reports, report, paramPeriodType, paramLocationType, sql, colHeadings, sortArrays, new float[]{}, pdfWriter);
	}


	public Report(Reports reports, String report, int paramPeriodType, int paramLocationType, String sql, String[] colHeadings, String[][] sortArrays, float[] overrideColWidthPercs) {
		this(reports, report, paramPeriodType, paramLocationType, sql, colHeadings, sortArrays, overrideColWidthPercs, new PDFWriter());
	}


	/**
	 * All other constructors end here. colHeadings must be non-null, because the heading loop
	 * reads its length.
	 */
	public Report(Reports reports, String report, int paramPeriodType, int paramLocationType, String sql, String[] colHeadings, String[][] sortArrays, float[] overrideColWidthPercs, PDFWriter pdfWriter) {
		this.report = report;
		this.reports = reports;
		this.paramPeriodType = paramPeriodType;
		this.paramLocationType = paramLocationType;
		this.sql = sql;
		this.sortArrays = sortArrays;
		this.colHeadings = colHeadings;
		this.overrideColWidthPercs = overrideColWidthPercs;
		
		
		// Left null when the lookup throws. Any exception is swallowed, including one from a null
		// reports or pm, so construction never fails on the currency.
		String currencySymbol = null;
		try {
			currencySymbol = reports.pm.getCurrency().getDefaultCurrencySymbol();
		} catch (Exception ex) {
			//do nothing
		}
		
		// The headings array is rewritten in place, not copied, so an array shared by several
		// reports is changed for all of them. Replacements run in order: the token first, then
		// every pound sign outside brackets; a bracketed pound sign becomes a plain pound sign.
		for (int i=0; i<this.colHeadings.length; i++) {
			this.colHeadings[i] = StringHelper.replace(this.colHeadings[i], "[currencysymbol]", currencySymbol);
			this.colHeadings[i] = StringHelper.replace(this.colHeadings[i], "[\u00A3]", "\u0000"); // hold bracketed pound symbols aside
			this.colHeadings[i] = StringHelper.replace(this.colHeadings[i], "\u00A3", currencySymbol); // also look for actual pound symbol
			this.colHeadings[i] = StringHelper.replace(this.colHeadings[i], "\u0000", "\u00A3"); // a bracketed pound symbol stays a literal pound symbol
		}
		
		// Because of this fallback, getPdfWriter never returns null.
		if (pdfWriter == null) {
			this.pdfWriter = new PDFWriter();
		} else {
			this.pdfWriter = pdfWriter;
		}
	}


	/**
	 * @param report the report to set
	 */
	public void setReport(String report) {
		this.report = report;
	}
	
	
	/**
	 * @return the report
	 */
	public String getReport() {
		return report;
	}

		

	/**
	 * @return the paramPeriodType
	 */
	public int getParamPeriodType() {
		return paramPeriodType;
	}


	/**
	 * @return the paramLocationType
	 */
	public int getParamLocationType() {
		return paramLocationType;
	}


	/**
	 * @return the sortArrays
	 */
	public String[][] getSortArrays() {
		return sortArrays;
	}


	/**
	 * @return the sql
	 */
	public String getSql() {
		return sql;
	}


	/**
	 * @return the colHeadings
	 */
	public String[] getColHeadings() {
		return colHeadings;
	}

	public PDFWriter getPdfWriter() {
		return pdfWriter;
	}

	/**
	 * @param overrideColWidthPercs the overrideColWidthPercs to set
	 */
	public void setOverrideColWidthPercs(float[] overrideColWidthPercs) {
		this.overrideColWidthPercs = overrideColWidthPercs;
	}


	/**
	 * @return the includeArchiveGroups
	 */
	public boolean isIncludeArchiveGroups() {
		return includeArchiveGroups;
	}


	/**
	 * @param includeArchiveGroups the includeArchiveGroups to set
	 */
	public void setIncludeArchiveGroups(boolean includeArchiveGroups) {
		this.includeArchiveGroups = includeArchiveGroups;
	}


	/**
	 * @return the totalSQL
	 */
	public String getTotalSQL() {
		return totalSQL;
	}


	/**
	 * @param totalSQL the totalSQL to set
	 */
	public void setTotalSQL(String totalSQL) {
		this.totalSQL = totalSQL;
	}


	/**
	 * @return the tempRecordsGroupRequired
	 */
	public boolean isTempRecordsGroupRequired() {
		return tempRecordsGroupRequired;
	}


	/**
	 * @param tempRecordsGroupRequired the tempRecordsGroupRequired to set
	 */
	public void setTempRecordsGroupRequired(boolean tempRecordsGroupRequired) {
		this.tempRecordsGroupRequired = tempRecordsGroupRequired;
	}


	/**
	 * @return the specialValue
	 */
	public String getSpecialValue() {
		return specialValue;
	}


	/**
	 * @param specialValue the specialValue to set
	 */
	public void setSpecialValue(String specialValue) {
		this.specialValue = specialValue;
	}


	/**
	 * @return the specialValue1
	 */
	public String getSpecialValue1() {
		return specialValue1;
	}


	/**
	 * @param specialValue1 the specialValue1 to set
	 */
	public void setSpecialValue1(String specialValue1) {
		this.specialValue1 = specialValue1;
	}


	/**
	 * @return the suppressTotals
	 */
	public boolean isSuppressTotals() {
		return suppressTotals;
	}


	/**
	 * @param suppressTotals the suppressTotals to set
	 */
	public void setSuppressTotals(boolean suppressTotals) {
		this.suppressTotals = suppressTotals;
	}


	/**
	 * @param fileName the fileName to set
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}


	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return fileName;
	}


	/**
	 * @return the secondLineDesc
	 */
	public String getSecondLineDesc() {
		return secondLineDesc;
	}


	/**
	 * @param secondLineDesc the secondLineDesc to set
	 */
	public void setSecondLineDesc(String secondLineDesc) {
		this.secondLineDesc = secondLineDesc;
	}


	/**
	 * @return the thirdLineDesc
	 */
	public String getThirdLineDesc() {
		return thirdLineDesc;
	}


	/**
	 * @param thirdLineDesc the thirdLineDesc to set
	 */
	public void setThirdLineDesc(String thirdLineDesc) {
		this.thirdLineDesc = thirdLineDesc;
	}


	/**
	 * @return the additionalColumnHeaders
	 */
	public Hashtable<Integer, ArrayList<Object>> getAdditionalColumnHeaders() {
		// Returns the live table, so changes made through it alter this report.
		return additionalColumnHeaders;
	}


	/**
	 * @param additionalColumnHeaders the additionalColumnHeaders to set
	 */
	public void setAdditionalColumnHeaders(Hashtable<Integer, ArrayList<Object>> additionalColumnHeaders) {
		this.additionalColumnHeaders = additionalColumnHeaders;
	}


	/**
	 * @return the totalRowUseAverageForCols
	 */
	public ArrayList<Integer> getTotalRowUseAverageForCols() {
		// Returns the live list, so changes made through it alter this report.
		return totalRowUseAverageForCols;
	}


	/**
	 * @param totalRowUseAverageForCols the totalRowUseAverageForCols to set
	 */
	public void setTotalRowUseAverageForCols(ArrayList<Integer> totalRowUseAverageForCols) {
		this.totalRowUseAverageForCols = totalRowUseAverageForCols;
	}


	/**
	 * @param totalRowUseAverageForCol the column to add to totalRowUseAverageForCols
	 */
	public void setTotalRowUseAverageForCol(int totalRowUseAverageForCol) {
		// Appends rather than replaces, and the same column can be added more than once.
		this.totalRowUseAverageForCols.add(new Integer(totalRowUseAverageForCol));
	}


	/**
	 * @return the sellingMode
	 */
	public TillPanelModelInterface.TransactionSellingMode getSellingMode() {
		return sellingMode;
	}


	/**
	 * @param sellingMode the sellingMode to set
	 */
	public void setSellingMode(TillPanelModelInterface.TransactionSellingMode sellingMode) {
		this.sellingMode = sellingMode;
	}



	
}
