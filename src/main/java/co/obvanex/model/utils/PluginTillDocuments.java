/*
 * Finds and runs transaction documents defined as XML files in the formats/documentation folder.
 * getDocumentNames scans every .xml file there and keeps the base names whose integration window
 * value matches a requested identifier. generateDocument loads one file by base name and builds a
 * Report from its layout, SQL and sort settings, filling in the transaction id and optional
 * per-site columns. It then submits the Report through ReportsHelper with criteria carrying the
 * output format. Every setting is read through getAttributeValue, which takes an attribute of the
 * element found at an XPath.
 */
package co.obvanex.model.utils;

import co.obvanex.model.TillPanelModelInterface;
import co.obvanex.model.utils.helpers.ArrayHelper;
import co.obvanex.model.utils.helpers.ReportsHelper;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.Report;
import co.obvanex.persistence.Reports;
import co.obvanex.persistence.Transaction;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class PluginTillDocuments implements PluginTillDocumentsInterface {
	
	/**
	 * A relative path, so it resolves against the process working directory; the folder is listed
	 * again on every lookup.
	 */
	public static final String XML_INPUT_FILE_LOCATION = "formats/documentation";

	/**
	 * XPath expressions passed to getAttributeValue; each names an element whose value attribute
	 * holds the setting.
	 */
	public static final String DOC_LAYOUT_HEADER_TITLE = "//Document/Layout/HeaderTitle";
	public static final String DOC_LAYOUT_COLUMN_HEADINGS = "//Document/Layout/ColumnHeadings";
	public static final String DOC_LAYOUT_PERCENTAGE_COL_WIDTHS = "//Document/Layout/PrecentageColumnWidths";
	public static final String DOC_LAYOUT_ADD_SITE_COLS = "//Document/Layout/AddSiteColumnsWithNoData";
	public static final String DOC_CONTENT_SQL = "//Document/Content/SQL";
	public static final String DOC_OPTION_IS_PODOCUMENT = "//Document/Options/PurchaseOrderDocument";
	public static final String DOC_SORT_LABELS = "//Document/SortOrder/Labels";
	public static final String DOC_SORT_SQL_ORDER_BY = "//Document/SortOrder/SQLOrderBy";
	public static final String DOC_INTEGRATION_WINDOW = "//Document/ConnectIntegration/WindowReportAvailableOn";
	public static final String DOC_INTEGRATION_OUTPUT_FORMAT = "//Document/Output/Format";

	public static final String DOC_WINDOW_IDENTIFIER_TILL_PO = "PO";
	
	/**
	 * Placeholders: the first is replaced in ColumnHeadings by the site names, the second in the
	 * SQL by the transaction id, and the third in the SQL by one blank literal per site.
	 */
	public static final String DOC_ADD_COL_SITE_NAMES_LIST = "[siteNamesList]";
	public static final String DOC_SQL_PARAM_TRANS_ID = "[transId]";
	public static final String DOC_SQL_PARAM_APPEND_BLANK_SITE_VALUES = "[blankSiteValues]";

	/**
	 * Matched ignoring case by getReportOutputFormat.
	 */
	public static final String DOC_OUTPUT_FORMAT_EXCEL = "XLS";
	public static final String DOC_OUTPUT_FORMAT_PDF = "PDF";
	public static final String DOC_OUTPUT_FORMAT_BOTH = "BOTH";
	
	/**
	 * Returns base names of documents whose WindowReportAvailableOn value is one of the given
	 * identifiers, compared case-sensitively by contains. A missing folder gives an empty list.
	 * Any exception, such as unparsable XML or a file lacking that element, is logged and ends the
	 * scan, and the names found so far are returned.
	 */
	public static ArrayList<String> getDocumentNames(ArrayList<String> windowIdentifier) {
		// get list of documents associated with windowIdentifer
		
		ArrayList<String> documents = new ArrayList<String>();
		
		SAXReader reader = new SAXReader();
		Document document = null;
		
		try {			
			
			// open input file xml file
			File documentsFolder = null;
			
			documentsFolder = new File(XML_INPUT_FILE_LOCATION);

			if (documentsFolder.exists() && documentsFolder.isDirectory()) {			
				for(int i=0; i < documentsFolder.listFiles().length; i++) {
					File documentFile = documentsFolder.listFiles()[i];
					
					if(documentFile.isFile() && documentFile.getName().endsWith(".xml")) {
						// Attempt to load the document
						document = reader.read(documentFile);
						String window = getAttributeValue(document, DOC_INTEGRATION_WINDOW, "value");
						
						if (windowIdentifier.contains(window)) {
							// Drops the four-character .xml suffix, so Invoice.xml becomes
							// Invoice.
							String docName = documentFile.getName().substring(0, documentFile.getName().length()-4);
							
							documents.add(docName);
						}
					}
				}
				
				return documents;
			}
			
		} catch (Exception e) {
			ExceptionManager.writeToErrorLog(e);
			
		}
		
		return documents;
	}
	
	/**
	 * Throws NullPointerException when the path matches no node, and returns null when the element
	 * lacks the attribute.
	 */
	private static String getAttributeValue(Document doc, String xmlPath, String valueToken) {
		String attribValue = null;
		
		attribValue = ((Element) doc.selectSingleNode(xmlPath)).attributeValue(valueToken);
		
		return attribValue;
	}
	
	/**
	 * Loads the first .xml file, in listFiles order, whose base name equals docName ignoring case.
	 * Returns null when the folder is missing or nothing matches; parse errors propagate to the
	 * caller.
	 */
	private Document getDocument(String docName) throws Exception {
		File documentsFolder = new File(XML_INPUT_FILE_LOCATION);
		
		SAXReader reader = new SAXReader();
		Document document;
		
		if (documentsFolder.exists() && documentsFolder.isDirectory()) { 
			for (int i = 0; i < documentsFolder.listFiles().length; i++) {
				File documentFile = documentsFolder.listFiles()[i];
				
				if(documentFile.isFile() && documentFile.getName().endsWith(".xml")) {
					String name = documentFile.getName().substring(0, documentFile.getName().length()-4);
					if (name.equalsIgnoreCase(docName)) {
						document = reader.read(documentFile);
						return document;
					}
				}
			}
			
			return null;
			
		}
		else {
			return null;
		}
	}
	
	private void submitDocument(Report report, ReportCriteriaModel reportCriteriaModel)
			throws Exception {
		
		boolean debug = false;
		
		ReportsHelper.submitReport(report, reportCriteriaModel, 0, false, 
				true, null, null, debug, false);
	}

	/**
	 * Any failure, including a missing document file, is printed and logged rather than thrown, so
	 * the caller gets no signal.
	 */
	public void generateDocument(PersistenceManager pm, String docName, int transId, boolean isPurchaseOrder, boolean netPriceMode) {
		try {
			Document document = getDocument(docName);
			
			if (document == null) {
				throw new Exception("Document File doesn't exist in the specified location");
			}
			
			Report report = getDocumentToSubmit(pm, document, docName, transId);
			
			// The caller's flag sets the selling mode here, independently of the PO file-name test
			// in getDocumentToSubmit, which reads the XML window value instead.
			if (isPurchaseOrder){
				report.setSellingMode(TillPanelModelInterface.TransactionSellingMode.PurchaseOrder);
			}
			
			String docOutputformat = getAttributeValue(document, DOC_INTEGRATION_OUTPUT_FORMAT, "value");
			int docOutputValue = getReportOutputFormat(docOutputformat);
			
			ReportCriteriaModel reportCriteriaModel = new ReportCriteriaModel();
			
			reportCriteriaModel.setOtherCriteriaObject(null);
			reportCriteriaModel.setOtherCriteriaHashtable(null);
			reportCriteriaModel.setRootId("0");
			reportCriteriaModel.setSiteId(null);
			reportCriteriaModel.setTillId(null);
			reportCriteriaModel.setStockMoveId(null);
			reportCriteriaModel.setFirstNRowsValue(0);
			// Sorts by the first entry of the report's first sort array, which getDocumentToSubmit
			// fills from the SortOrder labels.
			reportCriteriaModel.setSortOrder(report.getSortArrays()[0][0]);
			reportCriteriaModel.setCopyContentToClipboard(false);
			reportCriteriaModel.setNetPriceMode(netPriceMode);
			reportCriteriaModel.setSkipParams(true);
			reportCriteriaModel.setReportOutputFormat(docOutputValue);
			
			submitDocument(report, reportCriteriaModel);
			
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionManager.writeToErrorLog(e);
		}
	}
	
	/**
	 * Substitutes the transaction id into the SQL, expands per-site columns, splits the
	 * comma-separated headings, widths and sort lists, and chooses the output file name.
	 */
	private Report getDocumentToSubmit(PersistenceManager pm, Document document, String docName, int transId) throws Exception {
		
		String headerTitle =  getAttributeValue(document, DOC_LAYOUT_HEADER_TITLE, "value");
		String sql = getAttributeValue(document, DOC_CONTENT_SQL, "value");
		
		while (sql.contains(DOC_SQL_PARAM_TRANS_ID)) {
			sql = sql.replace(DOC_SQL_PARAM_TRANS_ID, transId + "");	
		}
		
		// Get column headings and add columns spaces for all sites if [siteNamesList] is present in ColumnHeadings field
		
		String colHeadings = getAttributeValue(document, DOC_LAYOUT_COLUMN_HEADINGS, "value");
		String siteColumnValues = "";
		String siteColumnWidths = "";
		String appendToSql = "";
		
		// Site name is element 1 of each Pair. With sites North and South, the headings text gets
		// ",North,South", the widths ",8,8" and the SQL text ",' ',' '", so each site adds an 8
		// percent column of blank values. Because the names start with a comma, the placeholder
		// must follow the previous heading with no comma of its own.
		if (colHeadings.contains(DOC_ADD_COL_SITE_NAMES_LIST)) {
			ArrayList<Pair> siteList = pm.getSite().getSites(false, false);
			
			for (int i = 0; i < siteList.size(); i++) { 
				Pair sitePair = siteList.get(i);
				String siteName = (String) sitePair.get(1);
				
				siteColumnValues = siteColumnValues.concat(new StringBuilder(",").append(siteName).toString());
				siteColumnWidths = siteColumnWidths.concat(",8");
				appendToSql = appendToSql.concat(",' '");
			}
		}
	
		// Runs even when the headings have no site placeholder; the SQL placeholder then becomes
		// empty.
		while (sql.contains(DOC_SQL_PARAM_APPEND_BLANK_SITE_VALUES)) {
			sql = sql.replace(DOC_SQL_PARAM_APPEND_BLANK_SITE_VALUES, appendToSql + "");	
		}
		
		String columnHeadingsString = getAttributeValue(document, DOC_LAYOUT_COLUMN_HEADINGS, "value");
		
		if(columnHeadingsString.contains(DOC_ADD_COL_SITE_NAMES_LIST)) {
			columnHeadingsString = columnHeadingsString.replace(DOC_ADD_COL_SITE_NAMES_LIST, siteColumnValues + "");
		}
		
		String[] columnHeadings = ArrayHelper.convertObjectArrayToStringArray(StringHelper.convertCommaSeperatedListToVector(columnHeadingsString));
		
		// Site widths always go at the end of the width list, so they line up with their headings
		// only when the placeholder ends the ColumnHeadings list.
		String colWidthsString = getAttributeValue(document, DOC_LAYOUT_PERCENTAGE_COL_WIDTHS, "value").concat(siteColumnWidths);
		float[] colWidths = ArrayHelper.convertObjectArrayTofloatArray(StringHelper.convertCommaSeperatedListToVector(colWidthsString));
		
		String[] sortLabels = ArrayHelper.convertObjectArrayToStringArray(StringHelper.convertCommaSeperatedListToVector(
				getAttributeValue(document, DOC_SORT_LABELS, "value")));
		String[] sortCols = ArrayHelper.convertObjectArrayToStringArray(StringHelper.convertCommaSeperatedListToVector(
				getAttributeValue(document, DOC_SORT_SQL_ORDER_BY, "value")));
		
		Report report = new Report(new Reports(pm), headerTitle, 0, 20, sql, columnHeadings,
				new String[][]{sortLabels, sortCols}, colWidths);
		
		// Reads the XML again to check the window value. With docName Order, vendor V1 and transId
		// 42, the name is Order-V1-PO42- followed by the current time in yyyyMMdd_hhmm form; other
		// documents get Order-42.
		if(isPurchaseOrderDocument(docName)) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_hhmm");
			String vendorName = Transaction.getVendorName(pm.getConnection(), transId);
			report.setFileName(docName + "-" + vendorName + "-" + DOC_WINDOW_IDENTIFIER_TILL_PO + transId + "-" + sdf.format(new Date()));
		} else {
			report.setFileName(docName + "-" + transId);
		}
		
		return report;
	}
	
	/**
	 * Unknown values fall back to PDF; a null value throws NullPointerException.
	 */
	private int getReportOutputFormat(String value) {
		
		if (value.equalsIgnoreCase(DOC_OUTPUT_FORMAT_EXCEL)) {
			return ReportsHelper.REPORT_OUTPUT_EXCEL;
		} 
		else if (value.equalsIgnoreCase(DOC_OUTPUT_FORMAT_PDF)) {
			return ReportsHelper.REPORT_OUTPUT_PDF;
		}
		else if (value.equalsIgnoreCase(DOC_OUTPUT_FORMAT_BOTH)) {
			return ReportsHelper.REPORT_OUTPUT_BOTH;
		} 
		
		// default to PDF
		return ReportsHelper.REPORT_OUTPUT_PDF;
		
	}

	/**
	 * True only when the document's window value is PO, ignoring case. A missing file, a missing
	 * element or a parse error is logged and yields false.
	 */
	public boolean isPurchaseOrderDocument (String docName) {
		
		try {
			Document document = getDocument(docName);
			String isPoDocString = getAttributeValue(document, DOC_INTEGRATION_WINDOW, "value");
			
			if (!isPoDocString.equalsIgnoreCase(DOC_WINDOW_IDENTIFIER_TILL_PO)) {
				return false;
			}
			
			return true;
			
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionManager.writeToErrorLog(e);
			return false;
		}
	}
}
