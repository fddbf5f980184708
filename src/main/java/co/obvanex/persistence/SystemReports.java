/*
 * Loads report definitions from XML files in a folder, turns each one into a Report with a
 * configured PDF writer, and registers it with the persistence manager's Reports collection.
 * getReportNames scans the folder and parses each .xml file with a SAX handler that fills the
 * valueForPath table, keyed by bracketed element paths. It then reads the layout, content,
 * criteria, sort and integration settings through the getValue helpers and builds the writer and
 * report from them. The table is replaced for each file, so the getters reflect only the most
 * recently parsed file. lookupReport rescans the folder and searches the registered list by name,
 * and writeTree serialises the root node's tree to XML.
 */
package co.obvanex.persistence;

import co.obvanex.model.dndtree.DefaultXMLTreeBuilderHandler;
import co.obvanex.model.dndtree.DnDTreeNode;
import co.obvanex.model.dndtree.WriteXMLNodeVisitor;
import co.obvanex.model.dndtree.WriteXMLTreeNodeVisitor;
import co.obvanex.model.dndtree.WriteXMLTreeWalker;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.PDFWriter;
import co.obvanex.model.utils.PDFWriterFormThenTable;
import co.obvanex.model.utils.helpers.ArrayHelper;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.persistence.utils.XMLSerialiser;
import co.obvanex.persistence.utils.XMLTree;

import com.lowagie.text.PageSize;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.swing.event.TreeModelEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class SystemReports implements XMLTree {

	/**
	 * Relative folder, resolved against the process working directory; the one-argument
	 * getReportNames and lookupReport scan it.
	 */
	public static final String XML_INPUT_FILE_LOCATION = "formats/reports";
	public static final String XML_INPUT_FILE_LOCATION_REPORTGATEWAY = "/home/appuser/appname/webapps/reportgateway/formats/reports";
	public static final String XML_INPUT_FILE_LOCATION_REPORTCLOUD = "C:/Program Files/Apache Software Foundation/Tomcat 7.0/webapps/ROOT/formats/reports";

	/**
	 * Keys into valueForPath, written as the bracketed element path from the report file's root.
	 * The text must match the element names in the XML exactly, or the lookup finds nothing and
	 * the getters fall back to "null", 0 or false.
	 */
	public static final String REPORT_LAYOUT_COLUMN_HEADINGS = "[Report, Layout, ColumnHeadings]";
	public static final String REPORT_LAYOUT_ADDITIONAL_COLUMN_HEADINGS = "[Report, Layout, AdditionalColumnHeadings]";
	public static final String REPORT_LAYOUT_PERCENTAGE_COL_WIDTHS = "[Report, Layout, PrecentageColumnWidths]";
	public static final String REPORT_LAYOUT_COLUMN_LINES_PER_PAGE = "[Report, Layout, LinesPerPage]";
	public static final String REPORT_LAYOUT_COLUMN_ALLOW_WRAPPING = "[Report, Layout, AllowWrapping]";
	public static final String REPORT_LAYOUT_COLUMN_LANDSCAPE = "[Report, Layout, Landscape]";
	public static final String REPORT_LAYOUT_COLUMN_LAST_FORM_COL_NUM = "[Report, Layout, LastFormColumnNumber]";
	public static final String REPORT_LAYOUT_VERSION_2_UI = "[Report, Layout, Version2UI]";
	
	public static final String REPORT_CONTENT_SQL = "[Report, Content, SQL]";
	public static final String REPORT_CONTENT_TOTAL_ROW_SQL = "[Report, Content, TotalRowSQL]";
	public static final String REPORT_CONTENT_TOTAL_ROW_USE_AVERAGE_FOR_COLS = "[Report, Content, TotalRowUseAverageForCols]";
	public static final String REPORT_CONTENT_INCLUD_ARCHIVED = "[Report, Content, IncludeArchivedArticles]";
	public static final String REPORT_CONTENT_GROUP_BY_COLUMN_NUMBERS = "[Report, Content, GroupByColumnNumbers]";
	public static final String REPORT_CONTENT_GROUP_BY_TITLE_COL_POSITIONS = "[Report, Content, GroupByTitleColPositions]";
	public static final String REPORT_CONTENT_GROUP_BY_TITLE_COL_SPANS = "[Report, Content, GroupByTitleColSpans]";
	public static final String REPORT_CONTENT_SUPPRESS_REPEATING_VALUES_FOR_COLS = "[Report, Content, SuppressRepeatingValuesCols]";
	
	public static final String REPORT_CRITERIA_COLUMN_DATE_CHOICE_TYPE = "[Report, Criteria, DateChoiceType]";
	public static final String REPORT_CRITERIA_COLUMN_SITE_CHOICE_TYPE = "[Report, Criteria, SiteChoiceType]";
	public static final String REPORT_CRITERIA_COLUMN_STATIC_VALUE_1 = "[Report, Criteria, SpecialStaticValue1]";
	public static final String REPORT_CRITERIA_COLUMN_STATIC_VALUE_2 = "[Report, Criteria, SpecialStaticValue2]";
	
	public static final String REPORT_SORT_LABELS = "[Report, SortOrder, Labels]";
	public static final String REPORT_SORT_SQL_ORDER_BY = "[Report, SortOrder, SQLOrderBy]";
	
	public static final String REPORT_INTEGRATION_WINDOW = "[Report, ConnectIntegration, WindowReportAvailableOn]";
	public static final String REPORT_INTEGRATION_TEMPLATE = "[Report, ConnectIntegration, ReportTemplate]";
	
	/**
	 * Window codes, matched as substrings of the WindowReportAvailableOn value, so a value such as
	 * "TA,BA" makes a report visible to both windows.
	 */
	public static final String REPORT_WINDOW_IDENTIFIER_TILL_ALU = "TA";
	public static final String REPORT_WINDOW_IDENTIFIER_BO_ARTICLETREE = "BA";
	public static final String REPORT_WINDOW_IDENTIFIER_BO_CUSTOMER = "BC";
	public static final String REPORT_WINDOW_IDENTIFIER_BO_DISCOUNT = "BD";
	public static final String REPORT_WINDOW_IDENTIFIER_BO_STAFF = "BO";
	public static final String REPORT_WINDOW_IDENTIFIER_BO_SUPPLIER = "BS";
	public static final String REPORT_WINDOW_IDENTIFIER_BO_TODO_LIST = "BT";
	public static final String REPORT_WINDOW_IDENTIFIER_BO_OPTIONS = "BP";
	public static final String REPORT_WINDOW_IDENTIFIER_BO_TAGS = "BG";
	public static final String REPORT_WINDOW_IDENTIFIER_BO_WEB_BROCHURE = "BW";
	public static final String REPORT_WINDOW_IDENTIFIER_VIRTUAL_HEAD_OFFICE = "VHO";
	
	/**
	 * Only FRM selects the form-then-table writer; any other template value, including an absent
	 * one, gets the standard PDFWriter.
	 */
	public static final String REPORT_TEMPLATE_STANDARD = "STD";
	public static final String REPORT_TEMPLATE_FORM = "FRM";
	
	/**
	 * Its Reports collection receives every report that parses, whichever window is asked for.
	 */
	PersistenceManager pm = null;
    Stack entityStack = new Stack();
    Stack treeStack = new Stack();
    DefaultMutableTreeNode rootNode = null;
    
    /**
     * Replaced with a fresh table before each file is parsed; the getValue family reads whichever
     * table is current.
     */
    Hashtable valueForPath = new Hashtable();
    Hashtable templateValueForPath = new Hashtable();
    
    String websiteRealPath = "";
    int loopCounter = 0;
    
    /**
     * When false, report files whose names start with "UKG_" are skipped during the scan.
     */
    private boolean isUKGCustomer = false;
    
    /**
     * Leaves isUKGCustomer false, so "UKG_" report files are never listed through this instance.
     */
    public SystemReports(PersistenceManager pm){
    		this.pm = pm;
    }
    
    public SystemReports(PersistenceManager pm, boolean isUKGCustomer){
		this.pm = pm;
		this.isUKGCustomer = isUKGCustomer;
    }
    
    /**
     * Scans the default folder; a missing folder is logged and an empty vector is returned rather
     * than thrown.
     */
    public Vector<Object> getReportNames(String windowIdentifier) {
		Vector<Object> reports = new Vector<Object>();
		try{
			reports = getReportNames(windowIdentifier, XML_INPUT_FILE_LOCATION);
		}catch(Exception e){
			ExceptionManager.writeToErrorLog(e);
		}
		return reports;
    }
    
	/**
	 * Returns the names of reports whose window list contains windowIdentifier, or of all reports
	 * for "all". Each file is handled in its own try block, so one malformed report is printed and
	 * skipped while the rest still load. A missing folder throws.
	 */
	public Vector<Object> getReportNames(String windowIdentifier, String reportsFolderLocation) throws Exception {
		
		Vector<Object> reports = new Vector<Object>();
		Report report;
		
		File reportsFolder = new File(reportsFolderLocation);
		if(reportsFolder.exists() && reportsFolder.isDirectory()){
	    	for(int i=0; i<reportsFolder.listFiles().length;i++){
	    		File reportFile = reportsFolder.listFiles()[i];
	    	    // Only regular files ending in ".xml" are parsed; subfolders and other files are
	    	    // ignored.
	    	    if(reportFile.isFile() && reportFile.getName().endsWith(".xml")){
	    	    	
	    	    	if(reportFile.getName().startsWith("UKG_")){
	    	    		if(!isUKGCustomer){
		    	    		continue;
		    	    	}
	    	    	}
					FileInputStream fis = null;
					try{
						// Read the XML file.
						fis = new FileInputStream(reportFile);
						DefaultXMLTreeBuilderHandler handler = null;
						
						// Create a SAX parser with our SAX handler.
						valueForPath = new Hashtable();
						handler = new DefaultXMLTreeBuilderHandler(this);
						handler.setValueForPath(valueForPath);

						// Create a new parser
						SAXParserFactory factory = SAXParserFactory.newInstance();
						// Do not resolve external entities
						factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
						// External general and parameter entities are turned off, so parsing reads
						// only the file's own content.
						factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						SAXParser saxParser = factory.newSAXParser();
						// Parse the input
						saxParser.parse(fis, handler);
						
						// map from hashtable to report object
						String reportName = reportFile.getName().substring(0, reportFile.getName().length()-4);
						// An absent key reaches the splitter as the text "null", because getValue
						// concatenates the missing value into a string.
						String[] columnHeadings = ArrayHelper.convertObjectArrayToStringArray(StringHelper.convertCommaSeperatedListToVector(getValue(REPORT_LAYOUT_COLUMN_HEADINGS)));
						String additionalColumnHeaders = getValue(REPORT_LAYOUT_ADDITIONAL_COLUMN_HEADINGS);
						float[] colWidths = ArrayHelper.convertObjectArrayTofloatArray(StringHelper.convertCommaSeperatedListToVector(getValue(REPORT_LAYOUT_PERCENTAGE_COL_WIDTHS)));
						// An absent number gives 0; a non-numeric value throws and the report is
						// skipped.
						int linesPerPage = getValueInt(REPORT_LAYOUT_COLUMN_LINES_PER_PAGE);
						boolean allowWrapping = getValueBoolean(REPORT_LAYOUT_COLUMN_ALLOW_WRAPPING);
						boolean landscape = getValueBoolean(REPORT_LAYOUT_COLUMN_LANDSCAPE);
						boolean version2UI = getValueBoolean(REPORT_LAYOUT_VERSION_2_UI);
						String sql = getValue(REPORT_CONTENT_SQL);
						String totalSql = getValue(REPORT_CONTENT_TOTAL_ROW_SQL);
						boolean includeArchived = getValueBoolean(REPORT_CONTENT_INCLUD_ARCHIVED);
						
						String groupByColumnNumbers = getValue(REPORT_CONTENT_GROUP_BY_COLUMN_NUMBERS);
						String groupByTitleColSpans = getValue(REPORT_CONTENT_GROUP_BY_TITLE_COL_SPANS);
						String groupByTitleColPositions = getValue(REPORT_CONTENT_GROUP_BY_TITLE_COL_POSITIONS);
						String totalRowUseAverageForCols = getValue(REPORT_CONTENT_TOTAL_ROW_USE_AVERAGE_FOR_COLS);
						String suppressRepeatingValuesCols = getValue(REPORT_CONTENT_SUPPRESS_REPEATING_VALUES_FOR_COLS);
						
						int paramTypeDate = getValueInt(REPORT_CRITERIA_COLUMN_DATE_CHOICE_TYPE);
						int paramTypeSite = getValueInt(REPORT_CRITERIA_COLUMN_SITE_CHOICE_TYPE);
						String specialValue1 = getValue(REPORT_CRITERIA_COLUMN_STATIC_VALUE_1);
						String specialValue2 = getValue(REPORT_CRITERIA_COLUMN_STATIC_VALUE_2);
						
						String[] sortLabels = ArrayHelper.convertObjectArrayToStringArray(StringHelper.convertCommaSeperatedListToVector(getValue(REPORT_SORT_LABELS)));
						String sortColsStr = getValue(REPORT_SORT_SQL_ORDER_BY);
						// A literal comma inside one ORDER BY entry is written as "[,]" and hidden
						// as "~" before splitting on commas, then restored. For example,
						// "name[,]id,date" becomes "name~id,date", splits into "name~id" and
						// "date", and ends as "name,id" and "date".
						sortColsStr = sortColsStr.replace("[,]","~");
						String[] sortCols = sortColsStr.split(",");
						String[] sortColsNew = new String[sortCols.length];
						int sortColsNewIndex = 0;
						for(String sortCol : sortCols){
							sortColsNew[sortColsNewIndex] = sortCol.replace("~", ",");
							sortColsNewIndex++; 
						}
						sortCols = sortColsNew;
						
						String windowsAvailableOn = getValue(REPORT_INTEGRATION_WINDOW);
						String reportTemplate = getValue(REPORT_INTEGRATION_TEMPLATE);
						
						PDFWriter pdfWriter = null;
						
						// An absent template reads as "null", which is not FRM, so the standard
						// writer is used.
						if(!reportTemplate.equals(REPORT_TEMPLATE_FORM)){
							if(version2UI){
								// Version 2 UI reports pass an extra 0f argument to the writer;
								// both branches use A4, rotated when landscape is set.
								pdfWriter = new PDFWriter((landscape ? PageSize.A4.rotate() : PageSize.A4),linesPerPage, 0f);
							}else{
								pdfWriter = new PDFWriter((landscape ? PageSize.A4.rotate() : PageSize.A4),linesPerPage);
							}
						}else{
							int lastFormColumn = getValueInt(REPORT_LAYOUT_COLUMN_LAST_FORM_COL_NUM);
							Vector<Integer> formColumns = new Vector<Integer>();
							// Builds the 0-based form column indexes below lastFormColumn; for
							// example, 3 gives 0, 1 and 2, and an absent value gives none.
							for(int columnIndex=0; columnIndex<lastFormColumn; columnIndex++){
								formColumns.add(new Integer(columnIndex));
							}
							
							pdfWriter = new PDFWriterFormThenTable(pm,(landscape ? PageSize.A4.rotate() : PageSize.A4),linesPerPage,0f,ArrayHelper.convertVectorToArrayInt(formColumns),90.0f, 0);
							((PDFWriterFormThenTable)pdfWriter).setLastFormColumn(lastFormColumn);
							((PDFWriterFormThenTable)pdfWriter).setHeaderTitle(reportName);
						}
						
						
						pdfWriter.setAllowWrapping(allowWrapping);
						
						// Throws when the group-by lists disagree in length, and the per-file
						// catch then skips the whole report.
						setGroupByColumnNumbers(pdfWriter, groupByColumnNumbers, groupByTitleColSpans, groupByTitleColPositions);
						
						// Absent values arrive as the text "null", hence that check alongside null
						// and blank.
						if(suppressRepeatingValuesCols != null && !suppressRepeatingValuesCols.equals("null") && !suppressRepeatingValuesCols.trim().equals("")){
							String[] suppressRepeatingValueColsStr = suppressRepeatingValuesCols.split(",");
							for(String suppressRepeatingValuesColStr : suppressRepeatingValueColsStr){
								int col = -1;
								try{
									// For example, "2,5" marks 0-based columns 1 and 4; an entry
									// that will not parse is printed and skipped, and the rest
									// still apply.
									col = Integer.parseInt(suppressRepeatingValuesColStr);
									pdfWriter.setSuppressRepeatingValueForCol(col-1); // manager sent 1 based col nums, pdfWriter excpects 0 based col nums
								} catch(Exception ex){
									ex.printStackTrace();
									col = -1;
								}
							}
						}
						
						pdfWriter.setVersion2UI(version2UI);
						
						// The sort labels and their ORDER BY fragments are paired by index in a
						// two-row array.
						report = new Report(new Reports(pm),
								reportName, 
								paramTypeDate, paramTypeSite, 
								sql,
								columnHeadings,
								new String[][] {sortLabels,sortCols},
								colWidths, pdfWriter);
						
						report.setIncludeArchiveGroups(includeArchived);
						
						if(additionalColumnHeaders != null && !additionalColumnHeaders.equals("null") && !additionalColumnHeaders.trim().equals("")){
							Hashtable<Integer, ArrayList<Object>> additionalColumnHeadersAl = new Hashtable<Integer, ArrayList<Object>>();
							// Each entry is "column;span;text", so "3;2;Totals" puts span 2 and
							// text "Totals" under key 3. A bad column number defaults to 1, and a
							// bad or missing span defaults to 1. An entry with fewer than three
							// parts throws when its text is read, which skips the report. A
							// repeated column replaces the earlier entry.
							String[] additionalColumnHeadersStr = additionalColumnHeaders.split(",");
							for(String additionalColumnHeaderStr : additionalColumnHeadersStr){
								String[] additionalColumnHeaderAttribsStr = additionalColumnHeaderStr.split(";");
								int col = -1;
								try{
									col = Integer.parseInt(additionalColumnHeaderAttribsStr[0]);
								} catch(Exception ex){
									ex.printStackTrace();
									col = 1;
								}
								int span = -1;
								try{
									span = Integer.parseInt(additionalColumnHeaderAttribsStr[1]);
								} catch(Exception ex){
									ex.printStackTrace();
									span = 1;
								}
								String text = additionalColumnHeaderAttribsStr[2]+"";
								ArrayList<Object> attribs = new ArrayList<Object>();
								attribs.add(span);
								attribs.add(text);
								
								additionalColumnHeadersAl.put(col, attribs);
							}
							
							report.setAdditionalColumnHeaders(additionalColumnHeadersAl);
							
						}
						// Runs whether or not headers were parsed, so the writer always receives
						// whatever the report holds.
						pdfWriter.setAdditionalColumnHeaders(report.getAdditionalColumnHeaders());
						
						if(totalRowUseAverageForCols != null && !totalRowUseAverageForCols.equals("null") && !totalRowUseAverageForCols.trim().equals("")){
							String[] totalRowUseAverageForColsStr = totalRowUseAverageForCols.split(",");
							for(String totalRowUseAverageForColStr : totalRowUseAverageForColsStr){
								int col = -1;
								try{
									col = Integer.parseInt(totalRowUseAverageForColStr);
									// Converts to 0-based indexes in the same way as the
									// suppressed columns, so "4" marks column 3.
									report.setTotalRowUseAverageForCol(col-1); // manager sent 1 based col nums, report excpects 0 based col nums
								} catch(Exception ex){
									ex.printStackTrace();
									col = -1;
								}
							}
							
						}
						
						if(totalSql != null && !totalSql.equals("null") && !totalSql.trim().equals("")){
							report.setTotalSQL(totalSql);
						}
						if(specialValue1 != null && !specialValue1.equals("null") && !specialValue1.trim().equals("")){
							// The first special value goes to setSpecialValue and the second to
							// setSpecialValue1.
							report.setSpecialValue(specialValue1);
						}
						if(specialValue2 != null && !specialValue2.equals("null") && !specialValue2.trim().equals("")){
							report.setSpecialValue1(specialValue2);
						}
						
						// Registration happens before the window filter, so reports hidden from
						// this window are still added to the collection.
						getPersistenceManager().getReports().addReport(report);
						// A substring test: an identifier found anywhere in the window list
						// matches, and "all" matches every report in any case.
						if(windowsAvailableOn.indexOf(windowIdentifier) > -1 || windowIdentifier.equalsIgnoreCase("all")){
							reports.add(reportName);
						}
					} catch (Exception e){
						e.printStackTrace();
					} finally{
					      // Closes the stream whether parsing succeeded or failed; a close error
					      // is only printed.
					      if(fis != null){try{fis.close();} catch (IOException e){e.printStackTrace();}};
					}
	    	    }
	    	}
	    	
		}else{
			throw new Exception("Reports folder not found at "+reportsFolderLocation);
		}
		return reports;
	}

	/**
	 * The spans and positions lists must have as many entries as the column list, or an exception
	 * skips the report. A span or position that will not parse defaults to 1. An absent column list
	 * arrives as the text "null" and sets no grouping.
	 */
	private void setGroupByColumnNumbers(PDFWriter pdfWriter,
			String groupByColumnNumbers, String groupByTitleColSpans,
			String groupByTitleColPositions) throws Exception {
		// Only the column list is checked for null and the text "null". The spans and positions
		// lists are split as given, so an absent one becomes the single entry "null" and its
		// values fall back to 1.
		if(groupByColumnNumbers != null && !groupByColumnNumbers.equals("null")){
			
			String[] forceGroupByOnValueChangeForColsStr = groupByColumnNumbers.split(",");
			String[] forceGroupByTotalColSpansStr = groupByTitleColSpans.split(",");
			String[] forceGroupByTotalColPositionsStr = groupByTitleColPositions.split(",");
			
			if(forceGroupByTotalColSpansStr.length > 0 && forceGroupByOnValueChangeForColsStr.length != forceGroupByTotalColSpansStr.length){
				throw new Exception("GroupByTitleColSpan and GroupByColumnNumbers have inconsistent columns, please correct and try again");
			}
			
			if(forceGroupByTotalColPositionsStr.length > 0 && forceGroupByOnValueChangeForColsStr.length != forceGroupByTotalColPositionsStr.length){
				throw new Exception("forceGroupByTotalColPositionsStr and GroupByColumnNumbers have inconsistent columns, please correct and try again");
			}
			
			int index = 0;
			// index advances only for columns that parse, so a span or position is read from the
			// slot matching the count of valid columns seen so far.
			if(forceGroupByOnValueChangeForColsStr.length > 0){
				Integer[] forceGroupByOnValueChangeForCols = new Integer[forceGroupByOnValueChangeForColsStr.length];
				HashMap<Integer, Integer> forceGroupByTitleColSpansMap = new HashMap<Integer, Integer>();
				HashMap<Integer, Integer> forceGroupByTitleColPositionsMap = new HashMap<Integer, Integer>();
				for(String forceGroupByOnValueChangeForColStr : forceGroupByOnValueChangeForColsStr){
					
					int col = -1;
					try{
						col = Integer.parseInt(forceGroupByOnValueChangeForColStr);
					} catch(Exception ee){
						col = -1;
					}
					if(col > -1){
						forceGroupByOnValueChangeForCols[index] = col;
						// Both maps are keyed by the column number as written, with no shift to
						// 0-based indexes.
						int value = 1;
						try{
							value = Integer.parseInt(forceGroupByTotalColSpansStr[index]);
						} catch(Exception ee){}
						forceGroupByTitleColSpansMap.put(col, value);
						value = 1;
						try{
							value = Integer.parseInt(forceGroupByTotalColPositionsStr[index]);
						} catch(Exception ee){}
						forceGroupByTitleColPositionsMap.put(col, value);
						index++;
					}
				}
				
				pdfWriter.setForceGroupByOnValueChangeForCols(forceGroupByOnValueChangeForCols);
				// The maps are passed to the writer only when at least one column parsed.
				if(forceGroupByTitleColSpansMap.size() > 0){
					pdfWriter.setForceGroupByColSpans(forceGroupByTitleColSpansMap);
				}
				if(forceGroupByTitleColPositionsMap.size() > 0){
					pdfWriter.setForceGroupByColPositions(forceGroupByTitleColPositionsMap);
				}
			}
		}
	}
	
	@Override
	public DefaultMutableTreeNode getRootNode() {
    	return this.rootNode;
    }

    @Override
    public void setRootNode(DefaultMutableTreeNode node) {
    	this.rootNode = node;
    }

    @Override
    public Object getAttributeValue(DefaultMutableTreeNode node, String attributeType){
		// The node must be a DnDTreeNode, or the cast throws ClassCastException.
		return ((DnDTreeNode)node).getAttributeValue(attributeType);
    }
        
    @Override
    public void setAttributeValue(DefaultMutableTreeNode node, String attributeType, Object value){
    	((DnDTreeNode)node).setAttributeValue(attributeType, value);
    }
    
    /**
     * Missing keys yield the four-character text "null" rather than null, which is why callers
     * test for "null".
     */
    public String getValue(String key){
		return ""+valueForPath.get(key);
    }	
    
    /**
     * Absent keys give 0; a present value that is not an integer throws NumberFormatException.
     */
    public int getValueInt(String key){
    	int returnVal = 0;
    	if(valueForPath.get(key) != null){
    		returnVal = Integer.parseInt(""+valueForPath.get(key));
		}
    	return returnVal; 
    }
    
    /**
     * Maps true to 1 and false to 0.
     */
    public static int getValueInt(boolean value){
    	return (value ? 1 : 0); 
    }
    
    /**
     * Absent keys give 0.0; a value that is not a number throws NumberFormatException.
     */
    public double getValueDouble(String key){
    	double returnVal = 0;
    	if(valueForPath.get(key) != null){
    		returnVal = Double.parseDouble(""+valueForPath.get(key));
		}
    	return returnVal; 
    }
    
    public boolean getValueBoolean(String key){
    	boolean returnVal = false;
    	if(valueForPath.get(key) != null){
    		// True when the trimmed value starts with Y or y, so "Yes" and "y" are true and "No"
    		// is false. A value that trims to empty throws from substring.
    		returnVal = getValue(key).trim().substring(0,1).equalsIgnoreCase("Y"); 
		}
    	return returnVal;
    }
    
    /**
     * Writes into the current table, so values set here are lost when the next file's parse
     * replaces it.
     */
    public void setValueForPath(String path, String value){
    	valueForPath.put(path, value);
    }
    
    /**
     * Removes some reserved characters from a string to make it parser safe 
     * @param s (String)
     */
    public static String removeReservedChars(String s){
        // Null gives an empty string. For example, it's "x"\ becomes it`s `x`: backslashes are
        // dropped and both kinds of quote become backticks.
        if(s==null) return "";
        StringBuffer sb = new StringBuffer(s.length());
        for(int i=0;i<s.length();i++){
            char c = s.charAt(i);
            if("\"'\\".indexOf(c)==-1) sb.append(c);
            if("\"'".indexOf(c) > -1) sb.append("`"); // replace with back tick for single ' and double quotes
        }
        return sb.toString();
    }
    
    @Override
    public void writeTree() throws Exception, SAXException, ParserConfigurationException {
		// Requires a root node set through setRootNode; the root element is named after that
		// node's "key" attribute.
		XMLSerialiser serialiser = new XMLSerialiser();

		// create an object that will be called back for each node in the tree
		WriteXMLTreeNodeVisitor nodeVisitor = new WriteXMLNodeVisitor();			
		
		// create the root element
		XMLSerialiser.Element rootElement = serialiser.createRootElement(""+getAttributeValue(getRootNode(),"key"));

		// The walker visits each node below the root and calls the visitor to write it under
		// rootElement.
		WriteXMLTreeWalker walker = new WriteXMLTreeWalker(this, serialiser);
		walker.walk((DnDTreeNode)getRootNode(), rootElement, nodeVisitor);
    }

	@Override
	public PersistenceManager getPersistenceManager() {
		return pm;
	}

	/**
	 * The XMLTree tree-editing members below do nothing here and return null, zero or false.
	 */
	@Override
	public DnDTreeNode createGroup(int primaryKeyId, String groupDesc,
			int parentPrimaryKeyId, int type) {
		return null;
	}

	@Override
	public DnDTreeNode createNode(int primaryKeyId, int parentPrimaryKeyId,	int type) {
		return null;
	}

	@Override
	public DnDTreeNode createNode(int primaryKeyId, String nodeDesc, int parentPrimaryKeyId, int linkageClsfnId, float linkageOverridePrice,
			float linkageOverrideQty, int filterItemId, String filterItemDesc, StringBuffer searchString, int type) {
		return null;
	}

	@Override
	public DnDTreeNode createNode(int primaryKeyId, int parentPrimaryKeyId) {
		return null;
	}

	@Override
	public void rebuildTree(DnDTreeNode fromNode) throws Exception{
	}

	@Override
	public void removeOrphanedNodes() throws SQLException {
	}

	@Override
	public void recurseUpdateNodeTreeDescriptions(DefaultMutableTreeNode node)	throws SQLException {
	}

	@Override
	public void setReadOnly(boolean readOnly) {
	}

	@Override
	public boolean isFilterApplied() {
		return false;
	}

	@Override
	public void setFilterApplied(boolean filterApplied) {
	}

	@Override
	public void setLastFilterSetBy(int i) {

	}

	@Override
	public int getLastFilterSetBy() {
		return 0;
	}

	@Override
	public void copyLinkClsfnValues(int oldClsfnId, int newClsfnId, int persistenceThreadOwner) throws SQLException {
	}

	@Override
	public void setTreeCompromisedBy(int hashCode) {
	}

	@Override
	public int getTreeCompromisedBy() {
		return 0;
	}

	@Override
	public ArrayList getArticleSets(int vendorArticleId) {
		return null;
	}

	@Override
	public void treeNodesChanged(TreeModelEvent e) {
	}

	@Override
	public void treeNodesInserted(TreeModelEvent e) {
	}

	@Override
	public void treeNodesRemoved(TreeModelEvent e) {
	}

	@Override
	public void treeStructureChanged(TreeModelEvent e) {
	}

	@Override
	public int getPersistenceThreadOwner() {
		return 0;
	}

	@Override
	public void setPersistenceThreadOwner(int hashCode) {
	}

	@Override
	public void rebuildNode(DnDTreeNode node) throws Exception{
	}
	
	/**
	 * Uses the default reports folder.
	 */
	public Report lookupReport(String reportName) throws Exception{
		return lookupReport(reportName, SystemReports.XML_INPUT_FILE_LOCATION);
	}
	
	/**
	 * Each call rescans the folder and adds every report it reads before searching. The name match
	 * ignores case, returns the first match in list order, and returns null when none matches; a
	 * missing folder throws.
	 */
	public Report lookupReport(String reportName, String reportFolderLocation) throws Exception{
		getReportNames("all",reportFolderLocation); // to cache fresh
		
		ArrayList reportList = getPersistenceManager().getReports().getReportList();
		for(int i=0; i<reportList.size();i++){
			Report report = (Report)reportList.get(i);
			if(report.getReport().equalsIgnoreCase(reportName)){
				return report;
			}
		}
		return null;
	}
}
