/*
 * Exports the rows of a SelectionTable to an Excel .xls workbook through Apache POI HSSF, and can
 * also copy the same content as tab-separated text to the clipboard. writePDF finds or creates a
 * template workbook for the report title and opens an output file. It then writes, in order: the
 * heading lines, the stamp and note hooks, the column headings, one sheet row per table row, and a
 * totals row taken from the table's footer table. rowCounter holds the current sheet row and
 * clipboardContents collects the clipboard text; both are shared by writeReportHeader,
 * addColumnHeadings, convertJTableToPdfTable and convertJTableFooter, so these must run in that
 * order. Several methods are empty or pass-through hooks that a subclass can override to add cells
 * or change values.
 */
package co.obvanex.model.utils;

import co.obvanex.interconnect.SiteConnectFeedManager;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.ui.datanavigation.SelectionTable;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.JTextComponent;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;

public class ExcelWriter
{

    /**
     * Relative to the working directory; writePDF creates it only when it picks the output name
     * itself.
     */
    public final static String REPORTS_FOLDER = "reports";

    /**
     * Holds one .xls template per report title; writePDF creates the folder and an empty template
     * when they are absent.
     */
    public final static String REPORTS_TEMPLATE_FOLDER = "reports/templates";

    /**
     * Reset to 0 by writePDF and convertJTableToPdfTable; addColumnHeadings adds headings to the
     * clipboard only while it is 0.
     */
    int pageCounter = 0;

    /**
     * Sheet row index shared by the writing methods; each one reads it and moves it forward before
     * the next one runs.
     */
    int rowCounter = 0;

    float padding;

    /**
     * Stays null unless the caller asks for a clipboard copy; writeReportHeader replaces it at the
     * start of each export.
     */
    StringBuffer clipboardContents = null;

    /**
     * Model column indexes, boxed as Integer, whose cells are not written; the remaining cells
     * keep their original column letters, so hidden columns leave gaps.
     */
    ArrayList hideColumns = new ArrayList();

    float tableWidth = 100;

    int forceNewPageOnValueChangeForCol = -1;

    String forceNewPageLastValue = null;

    String suppressRepeatLastValue = null;

    /**
     * Integer column indexes whose repeated values are blanked; they must be registered through
     * setSuppressRepeatingValueForCol before writePDF runs.
     */
    ArrayList suppressRepeatingValue = new ArrayList();

    public ExcelWriter()
    {

    }

    /**
     * hideColumns must not be null because its length is read; the ints are boxed so that
     * contains(new Integer(col)) matches them by equals.
     */
    public ExcelWriter(int[] hideColumns, int forceNewPageOnValueChangeForCol)
    {
	this.padding = padding;
	this.forceNewPageOnValueChangeForCol = forceNewPageOnValueChangeForCol;
	for (int i = 0; i < hideColumns.length; i++)
	{
	    this.hideColumns.add(new Integer(hideColumns[i]));
	}
    }

    public File writePDF(String fileName, SelectionTable jtable, String[] reportHeading, boolean copyContentToClipboard, float[] overrideColWidthPercs, Vector totalRows, String reportFilePathAndName)
    {
	// Passes null column types, so no column is kept as text except one headed "supplier code".
	return writePDF(fileName, jtable, reportHeading, copyContentToClipboard, overrideColWidthPercs, totalRows, reportFilePathAndName, null);
    }

    public File writePDF(String fileName, SelectionTable jtable, String[] reportHeading, boolean copyContentToClipboard, float[] overrideColWidthPercs, Vector totalRows, String reportFilePathAndName, Vector columnType)
    {
	// Returns null for an empty table. Otherwise it returns the generated file when one exists, or
	// else the supplied path. Errors while building or writing the workbook are logged and not
	// rethrown, so callers should check the file that comes back.
	ExceptionManager.writeToErrorLog("writePDF 10");
	if (jtable.getRowCount() == 0)
	{
	    return null;
	}
	ExceptionManager.writeToErrorLog("writePDF 20");
	String reportName = "";
	FileOutputStream out = null;
	ExceptionManager.writeToErrorLog("writePDF 30");

	if (!new File(REPORTS_TEMPLATE_FOLDER).exists())
	{
	    new File(REPORTS_TEMPLATE_FOLDER).mkdir();
	}
	// The template name comes from the first heading with spaces turned into hyphens, e.g. "Stock
	// Levels" becomes reports/templates/Stock-Levels.xls; reportHeading[0] must be non-null.
	File templateFile = new File(REPORTS_TEMPLATE_FOLDER, reportHeading[0].replace(" ", "-") + ".xls");
	System.out.println("Looking for template: " + templateFile.getAbsolutePath());
	// When a title is used for the first time, an empty workbook with one sheet named "template"
	// is saved here, so later exports with the same title load that file as their starting
	// workbook.
	if (!templateFile.exists())
	{
	    try
	    {
		HSSFWorkbook document = new HSSFWorkbook();
		HSSFSheet sheet = document.createSheet("template");
		out = new FileOutputStream(templateFile.getAbsolutePath());
		document.write(out);
		out.flush();
		document = null;
	    }
	    catch (Exception ere)
	    {
		ere.printStackTrace();
	    }
	    finally
	    {
		try
		{
		    out.close();
		}
		catch (Exception e)
		{
		}
		out = null;
	    }
	}
	FileInputStream templateStream = null;
	try
	{
	    HSSFWorkbook document = new HSSFWorkbook();

	    if (reportFilePathAndName == null)
	    {
		System.out.println("writePDF 40");
		ExceptionManager.writeToErrorLog("writePDF 40");

		if (!new File(REPORTS_FOLDER).exists())
		{
		    new File(REPORTS_FOLDER).mkdir();
		}

		// A new name is tried only when opening the current one throws FileNotFoundException, e.g.
		// when the file is held open elsewhere; an existing file that can be opened is
		// overwritten.
		boolean fileInUse = true;
		int fileId = 0;
		// Removing '/' keeps the name inside REPORTS_FOLDER and also keeps that character out of
		// the sheet name.
		String fileName1 = StringHelper.removeChar(fileName, '/');
		while (fileInUse)
		{
		    try
		    {
			fileId++;
			// fileId is 1 on the first pass, and the substring pads it to three digits: 1 gives
			// "Sales-001.xls" and 12 gives "Sales-012.xls".
			reportName = REPORTS_FOLDER +
					"/" + fileName1 + ((fileId == 0) ? "" : "-" + "0000000".substring(0, 3 - ("" + fileId).length()) + fileId) + ".xls";
			System.out.println("writePDF 50: " + reportName);
			HSSFSheet sheet = null;
			// The template is reloaded on every attempt, so each try starts from a fresh workbook.
			if (templateFile != null && templateFile.exists())
			{
			    try
			    {
				templateStream = new FileInputStream(templateFile);
				document = new HSSFWorkbook(templateStream);
				sheet = document.getSheetAt(0);
			    }
			    catch (Exception ex)
			    {
				ExceptionManager.writeToErrorLog("Cannot read report spreadsheet template: " + templateFile.getAbsolutePath());
				System.out.println("Cannot read report spreadsheet template: " + templateFile.getAbsolutePath());
				// An unreadable template falls back to a blank workbook, so the export still goes
				// ahead.
				document = new HSSFWorkbook();
				sheet = document.createSheet();
			    }
			    finally
			    {
				try
				{
				    templateStream.close();
				}
				catch (Exception e)
				{
				}
			    }
			}
			else
			{
			    document = new HSSFWorkbook();
			    sheet = document.createSheet();
			}
			if (fileName1.length() <= 31) //if greater than 31 characters then it will fail
			     {
				document.setSheetName(0, fileName1);
			    }
			else 
			{
			    // A 40-character name keeps only its first 31 characters.
			    document.setSheetName(0, fileName1.substring(0,31));
			}
			out = new FileOutputStream(reportName);
			System.out.println("writePDF 60: " + reportName);
			fileInUse = false;
		    }
		    catch (java.io.FileNotFoundException fnfe)
		    {
			fnfe.printStackTrace();
			// After the 51st failed name the loop stops; the outer catch logs the resulting
			// exception and no workbook is written.
			if (fileId > 50)
			{
			    throw new Exception("Cannot write report file.");
			}
		    }
		    catch (Exception ee)
		    {
			ee.printStackTrace();
			// Any other failure also ends the loop and goes to the outer handler.
			throw ee;
		    }
		}
	    }
	    else
	    {
		HSSFSheet sheet = null;
		if (templateFile != null && templateFile.exists())
		{
		    try
		    {
			templateStream = new FileInputStream(templateFile);
			document = new HSSFWorkbook(templateStream);
			sheet = document.getSheetAt(0);
		    }
		    catch (Exception ex)
		    {
			ExceptionManager.writeToErrorLog("Cannot read report spreadsheet template: " + templateFile.getAbsolutePath());
			System.out.println("Cannot read report spreadsheet template: " + templateFile.getAbsolutePath());
			document = new HSSFWorkbook();
			sheet = document.createSheet();
		    }
		    finally
		    {
			try
			{
			    templateStream.close();
			}
			catch (Exception e)
			{
			}
		    }
		}
		else
		{
		    document = new HSSFWorkbook();
		    sheet = document.createSheet();
		}
		// Same limit. As in the auto-named branch, '/' is stripped from the sheet name.
		String sheetName = StringHelper.removeChar(fileName, '/');
		if (sheetName.length() <= 31) //if greater than 31 characters then it will fail
		     {
			document.setSheetName(0, sheetName);
		    }
		else 
		{
		    document.setSheetName(0, sheetName.substring(0,31));
		}
		// A given path is used as it is, with no numbering; if it cannot be opened, the outer
		// catch logs the error.
		out = new FileOutputStream(reportFilePathAndName);
	    }

	    // Cleared for each report so that values left from an earlier export on the same instance
	    // cannot blank the first rows.
	    forceNewPageLastValue = null;
	    suppressRepeatLastValue = null;

	    pageCounter = 0;
	    // The number of heading rows becomes the starting sheet row for what follows.
	    rowCounter = writeReportHeader(reportHeading, document, copyContentToClipboard, jtable, 0);

	    writeStamp(document, jtable);

	    writeHeaderNote(document);

	    convertJTableToPdfTable(jtable, copyContentToClipboard, reportHeading, document, overrideColWidthPercs, totalRows, columnType);

	    writeFootnote(document);
	    // Nothing reaches the file before this call; the workbook is serialised only once all
	    // content has been built.
	    document.write(out);
	}
	catch (Exception e)
	{
	    ExceptionManager.writeToErrorLog(e);
	}
	finally
	{
	    if (out != null)
	    {
		try
		{
		    out.close();
		}
		catch (IOException e)
		{
		    e.printStackTrace();
		}
	    }
	}
	System.out.println("ExcelWriter.pdfFile: " + reportName);
	System.out.println("ExcelWriter.pdfFile: " + reportFilePathAndName);
	// The generated name takes precedence when that file exists; otherwise the caller's path is
	// returned.
	return (new File(reportName).exists()) ? new File(reportName) : new File(reportFilePathAndName);
    }

    public void writeHeaderNote(HSSFWorkbook document)
    {
    };

    public void writeFootnote(HSSFWorkbook document)
    {
    };

    public void writeStamp(HSSFWorkbook document, SelectionTable jtable)
    {

    }

    public int writeReportHeader(String[] reportHeading, HSSFWorkbook document, boolean copyContentsToClipboard, JTable jtable, int currentRow) throws IOException, Exception
    {

	// When copying is off this stays null, and every later clipboard step checks for null and
	// skips.
	clipboardContents = null;
	if (copyContentsToClipboard)
	{
	    clipboardContents = new StringBuffer();
	    // reportHeading needs at least three non-null entries; a fourth is optional and may be
	    // null.
	    if (!reportHeading[0].equals(""))
	    {
		clipboardContents.append(reportHeading[0]);
		clipboardContents.append("\n");
	    }
	    if (!reportHeading[1].equals(""))
	    {
		clipboardContents.append(reportHeading[1]);
		clipboardContents.append("\n");
	    }
	    if (!reportHeading[2].equals(""))
	    {
		clipboardContents.append(reportHeading[2]);
		clipboardContents.append("\n");
	    }
	    if (reportHeading.length > 3)
	    {

		if (reportHeading[3] != null && !reportHeading[3].equals(""))
		{
		    clipboardContents.append(reportHeading[3]);
		    clipboardContents.append("\n");
		}
	    }
	    // A blank line separates the heading text from the column headings.
	    clipboardContents.append("\n");
	}

	HSSFCellStyle largeStyle = document.createCellStyle();
	HSSFFont largeFont = document.createFont();
	largeFont.setFontHeightInPoints((short) 16);
	largeStyle.setFont(largeFont);

	HSSFCellStyle mediumStyle = document.createCellStyle();
	HSSFFont mediumFont = document.createFont();
	mediumFont.setFontHeightInPoints((short) 12);
	mediumStyle.setFont(mediumFont);

	HSSFCellStyle smallStyle = document.createCellStyle();
	HSSFFont smallFont = document.createFont();
	smallFont.setFontHeightInPoints((short) 10);
	smallStyle.setFont(smallFont);

	// Non-empty lines take consecutive rows in column A with no gaps: a title plus a detail line
	// with an empty subtitle use rows 0 and 1, and the method returns 2.
	int headers = 0;

	if (!reportHeading[0].equals(""))
	{
	    HSSFRow headerRow = document.getSheetAt(0).createRow(headers);

	    HSSFCell titleCell = headerRow.createCell((short) 0);
	    titleCell.setCellStyle(largeStyle);
	    titleCell.setCellValue(reportHeading[0]);

	    headers++;
	}
	if (!reportHeading[1].equals(""))
	{
	    HSSFRow headerRow = document.getSheetAt(0).createRow(headers);

	    HSSFCell subtitleCell = headerRow.createCell((short) 0);
	    subtitleCell.setCellStyle(mediumStyle);
	    subtitleCell.setCellValue(reportHeading[1]);
	    headers++;
	}
	if (!reportHeading[2].equals(""))
	{
	    HSSFRow headerRow = document.getSheetAt(0).createRow(headers);

	    HSSFCell detailCell = headerRow.createCell((short) 0);
	    detailCell.setCellStyle(smallStyle);
	    detailCell.setCellValue(reportHeading[2]);
	    headers++;
	}
	if (reportHeading.length > 3)
	{

	    if (reportHeading[3] != null && !reportHeading[3].equals(""))
	    {
		HSSFRow headerRow = document.getSheetAt(0).createRow(headers);

		HSSFCell noteCell = headerRow.createCell((short) 0);
		noteCell.setCellStyle(smallStyle);
		noteCell.setCellValue(reportHeading[3]);
		headers++;
	    }
	}
	return headers;
    }

    public void convertJTableToPdfTable(SelectionTable jtable,

    boolean copyContentToClipboard, String[] reportHeading, HSSFWorkbook document, float[] overrideColWidthPercs, Vector totalRows) throws IOException, Exception
    {

	convertJTableToPdfTable(jtable, copyContentToClipboard, reportHeading, document, overrideColWidthPercs, totalRows, null);

    }

    public void convertJTableToPdfTable(SelectionTable jtable,

    boolean copyContentToClipboard, String[] reportHeading, HSSFWorkbook document, float[] overrideColWidthPercs, Vector totalRows, Vector columnTypes) throws IOException, Exception
    {

	int startRow = 0;
	int endRow = 0;
	// When there is no override, the on-screen widths become fractions, e.g. widths 100 and 300
	// give 0.25 and 0.75; the override array must be non-null.
	int cols = jtable.getModel().getColumnCount();

	float[] colWidthPercs = new float[cols];

	if (overrideColWidthPercs.length <= 0)
	{

	    int totalTableWidth = 0;

	    for (int i = 0; i < cols; i++)
	    {
		totalTableWidth += jtable.getColumnModel().getColumn(i).getWidth();
	    }

	    float percWidth;

	    for (int i = 0; i < cols; i++)
	    {
		percWidth = ((float) jtable.getColumnModel().getColumn(i).getWidth()) / totalTableWidth;
		colWidthPercs[i] = percWidth;
	    }
	}
	else
	{

	    colWidthPercs = overrideColWidthPercs;
	}

	pageCounter = 0;

	createPdfTableAndSetHeadings(cols, colWidthPercs, jtable, document);

	// One row is skipped after the headings. With three heading lines: titles fill rows 0-2, row 3
	// is empty, headings go in row 4, row 5 is empty and data starts at row 6.
	rowCounter++;

	HSSFCellStyle csLeft = document.createCellStyle();
	HSSFFont font = document.createFont();
	font.setFontHeightInPoints((short) 10);
	csLeft.setFont(font);
	csLeft.setAlignment(HSSFCellStyle.ALIGN_LEFT);

	HSSFCellStyle csRight = document.createCellStyle();
	csRight.setFont(font);
	csRight.setAlignment(HSSFCellStyle.ALIGN_RIGHT);

	boolean highlight = false;
	for (int row = 0; row < jtable.getRowCount(); row++)
	{

	    HSSFRow excelRow = document.getSheetAt(0).createRow(rowCounter);

	    endRow = row;

	    for (int col = 0; col < cols; col++)
	    {
		// Column types must have one entry per model column. A "supplier code" column, in any
		// letter case, is always stored as text, so numeric-looking codes are not turned into
		// numbers.
		boolean isForceString = (columnTypes == null) ? false
                        : SiteConnectFeedManager.isForceString((String) columnTypes.elementAt(col));
		if (jtable.getColumnName(col).toLowerCase().equals("supplier code"))
		{
		    isForceString = true;
		}

		String formattedValue = "";
		// The table's own renderer is asked for the value without selection or focus, so the cell
		// gets the text shown on screen; renderers of other component types give an empty string.
		Object obj = jtable.getCellRenderer(row, col).getTableCellRendererComponent(jtable, jtable.getValueAt(row, col), false, false, row, col);
		if (obj instanceof DefaultTableCellRenderer)
		{
		    DefaultTableCellRenderer dtcr = (DefaultTableCellRenderer) obj;
		    formattedValue = dtcr.getText();
		}
		else if (obj instanceof JTextComponent)
		{
		    formattedValue = ((JTextComponent) obj).getText();
		}
		// The subclass hook runs before suppression, so repeats are judged on the final text.
		formattedValue = applyFurtherValues(jtable, row, col, formattedValue);
		boolean suppressed = false;
		// One last-value is shared by every column listed in suppressRepeatingValue. writePDF
		// clears it per report, so it carries over between columns and rows.
		if (suppressRepeatingValue.contains(new Integer(col)))
		{
		    if (suppressRepeatLastValue == null)
		    { // not yet initialised, initialise with current value
			suppressRepeatLastValue = formattedValue;
		    }
		    else if (suppressRepeatLastValue.equals(formattedValue))
		    { // last value is the same then dont show it again
			formattedValue = "";
			suppressed = true;
		    }
		    else
		    { // new value so display and set LastValue
			suppressRepeatLastValue = formattedValue;
		    }
		}

		// Suppression above still runs for hidden columns, so a hidden column can change the
		// shared last value.
		if (!hideColumns.contains(new Integer(col)))
		{
		    HSSFCell cell = excelRow.createCell((short) col);
		    cell.setCellStyle(csLeft);

		    // If StringHelper accepts the text as a number, commas are removed so
		    // Double.parseDouble can read it; for example "1,234.50" becomes "1234.50" and is
		    // stored as 1234.5 unless the column is kept as text.
		    if (StringHelper.isNumber(formattedValue))
		    {
			formattedValue = StringHelper.removeChar(formattedValue, ',');
		    }
		    setCellValue(formattedValue, cell, isForceString);
		    // Right alignment copies the on-screen renderer; every other cell keeps csLeft.
		    if (obj instanceof DefaultTableCellRenderer)
		    {
			DefaultTableCellRenderer dtcr = (DefaultTableCellRenderer) obj;
			if (dtcr.getHorizontalAlignment() == JTextField.RIGHT)
			{
			    cell.setCellStyle(csRight);
			}
		    }
		    else if (obj instanceof JTextComponent)
		    {
			if (((JTextComponent) obj).getAlignmentX() == Component.RIGHT_ALIGNMENT)
			{
			    cell.setCellStyle(csRight);
			}
		    }

		    if (clipboardContents != null)
		    {
			clipboardContents.append(formattedValue);
			// The tab is left out only after the last model column, so when that column is hidden,
			// the row text ends with a tab.
			if (col < cols - 1)
			{
			    clipboardContents.append("\t");
			}
		    }
		}
	    }

	    highlight = !highlight;

	    if (clipboardContents != null)
	    {
		clipboardContents.append("\n");
	    }
	    rowCounter++;
	}

	// The clipboard is filled before the footer is written, so the totals row is not part of the
	// copied text.
	if (clipboardContents != null)
	{
	    StringHelper.copyToClipboard(clipboardContents.toString());
	}

	rowCounter += convertJTableFooter(jtable, totalRows, document);

	if (rowCounter > 0)
	{
	    rowCounter = 0;
	    pageCounter++;
	}

    }

    protected int convertJTableFooter(SelectionTable jtable, Vector totalRows, HSSFWorkbook document)
    {
	// A footer is written only when totalRows is null and the table shows a non-empty total row;
	// only footer row 0 is used, after one empty sheet row.
	if (totalRows == null)
	{
	    HSSFCellStyle footerStyle = document.createCellStyle();
	    HSSFFont font = document.createFont();
	    font.setFontHeightInPoints((short) 10);
	    font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
	    footerStyle.setFont(font);
	    String formattedValue = "";
	    JTable footerTable = jtable.getFooterTable();
	    int footerCols = footerTable.getColumnCount();
	    if (jtable.isShowTotalRow() && footerTable.getRowCount() > 0)
	    {
		/** add footer */
		int row = 0;
		rowCounter++;
		HSSFRow excelRow = document.getSheetAt(0).createRow(rowCounter);
		for (int col = 0; col < footerCols; col++)
		{

		    if (!hideColumns.contains(new Integer(col)))
		    {

			formattedValue = "";
			Object footerValue = footerTable.getValueAt(row, col);

			// Footer values go through the main table's renderer for row 0, so they are formatted
			// like that column's body cells.
			Object obj = jtable.getCellRenderer(row, col).getTableCellRendererComponent(jtable, footerValue, false, false, row, col);
			if (obj instanceof DefaultTableCellRenderer)
			{
			    DefaultTableCellRenderer dtcr = (DefaultTableCellRenderer) obj;
			    formattedValue = dtcr.getText();
			}
			else if (obj instanceof JTextComponent)
			{
			    formattedValue = ((JTextComponent) obj).getText();
			}
			HSSFCell cell = excelRow.createCell((short) col);
			setCellValue(formattedValue, cell);
			// Each cell gets its own style because alignment differs per cell. The alignment set
			// after attaching still applies, since the cell refers to this style object.
			footerStyle = document.createCellStyle();
			footerStyle.setFont(font);
			cell.setCellStyle(footerStyle);
			footerStyle.setAlignment(HSSFCellStyle.ALIGN_LEFT);
			if (obj instanceof DefaultTableCellRenderer)
			{
			    DefaultTableCellRenderer dtcr = (DefaultTableCellRenderer) obj;
			    if (dtcr.getHorizontalAlignment() == JTextField.RIGHT)
			    {
				footerStyle.setAlignment(HSSFCellStyle.ALIGN_RIGHT);
			    }
			}
			else if (obj instanceof JTextComponent)
			{
			    if (((JTextComponent) obj).getAlignmentX() == Component.RIGHT_ALIGNMENT)
			    {
				footerStyle.setAlignment(HSSFCellStyle.ALIGN_RIGHT);
			    }
			}
			footerStyle.setFillBackgroundColor(new HSSFColor.AQUA().getIndex());
		    }
		}
	    }
	}
	return rowCounter;
    }

    private void setCellValue(String formattedValue, HSSFCell c)
    {
	setCellValue(formattedValue, c, false);
    }

    private void setCellValue(String formattedValue, HSSFCell c, boolean isForceString)
    {
	// Numeric text is stored as a double so Excel treats it as a number; text that fails to parse,
	// or that is forced to a string, is stored as text.
	if (StringHelper.isNumber(formattedValue) && !isForceString)
	{
	    try
	    {
		c.setCellValue(Double.parseDouble(formattedValue));
	    }
	    catch (NumberFormatException nfe)
	    {
		c.setCellValue(formattedValue);
	    }
	}
	else
	{
	    c.setCellValue(formattedValue);
	}
    }

    protected int applyForcedFooter(HSSFWorkbook document, SelectionTable jtable, int startRow, int endRow) throws Exception
    {
	// The base version adds nothing and reports 0 rows.
	return 0;
    }

    protected void applyFurtherFormatting(int col, HSSFCell cell, boolean suppressed)
    {
    }

    protected void addTheCell(HSSFCell cell, int col) throws Exception
    {
	// The base version writes an empty string.
	cell.setCellValue("");

    }

    protected int postAddCell(SelectionTable jtable, int row, int col, HSSFCell cell, int rowCounter) throws Exception
    {
	// The base version leaves the row counter unchanged.
	return rowCounter;
    }

    protected String applyFurtherValues(SelectionTable jtable, int row, int col, String value)
    {
	// Called for every body cell before suppression and number handling; the base version returns
	// the text unchanged.
	return value;
    }

    /**
     * 
     * @param cols - the number of columns in the table
     * @param colWidthPercs - the column width percentages.
     * @param jtable - the table
     * @param document - the workbook to add the headings to
     */
    public void createPdfTableAndSetHeadings(int cols, float[] colWidthPercs, SelectionTable jtable, HSSFWorkbook document)
    {

	// Set the column headings.
	addColumnHeadings(0, cols, jtable, document);

	    return;
    }

    /**
     * 
     * @param startRow - the starting row
     * @param cols - the number of columns in the table
     * @param jtable - the table
     * @param document - the workbook to add the headings to
     */
    protected void addColumnHeadings(int startRow, int cols, SelectionTable jtable, HSSFWorkbook document)
    {
	String value;
	// Setup font
	HSSFFont headingFont = document.createFont();
	headingFont.setFontHeightInPoints((short)8);
	headingFont.setItalic(true);

	// Moves one row past the heading lines, leaving one empty row before the column headings.
	rowCounter++;
	HSSFRow excelRow = document.getSheetAt(0).createRow(rowCounter);
	for (int col = 0; col < cols; col++)
	{
	    if (!hideColumns.contains(new Integer(col)))
	    {
		value = jtable.getColumnModel().getColumn(col).getHeaderValue().toString();
		HSSFCellStyle headingStyle = document.createCellStyle();
		headingStyle.setFont(headingFont);
		
		HSSFCell cell = excelRow.createCell((short) col);
		setCellValue(value, cell);
		cell.setCellStyle(headingStyle);
		
		headingStyle.setAlignment(HSSFCellStyle.ALIGN_LEFT);

		// Alignment is taken from the renderer for row 0, so the table needs at least one row,
		// which writePDF checks before it gets here.
		TableCellRenderer cellRend = jtable.getCellRenderer(0, col);
		Component comp = cellRend.getTableCellRendererComponent(jtable, jtable.getValueAt(0, col), false, false, 0, col);
		if (comp instanceof DefaultTableCellRenderer)
		{
		    DefaultTableCellRenderer dtcr = (DefaultTableCellRenderer) comp;
		    if (dtcr.getHorizontalAlignment() == JTextField.RIGHT)
		    {
			headingStyle.setAlignment(HSSFCellStyle.ALIGN_RIGHT);
		    }
		}
		else if (comp instanceof JTextComponent)
		{
		    if (((JTextComponent) comp).getAlignmentX() == Component.RIGHT_ALIGNMENT)
		    {
			headingStyle.setAlignment(HSSFCellStyle.ALIGN_RIGHT);
		    }
		}

		// Headings go to the clipboard only for the first page, so they appear once in the copied
		// text.
		if ((clipboardContents != null) && (pageCounter == 0))
		{
		    clipboardContents.append(value);
		    if (col < cols - 1)
		    {
			clipboardContents.append("\t");
		    }
		}
	    }
	}
	if ((clipboardContents != null) && (pageCounter == 0))
	{
	    clipboardContents.append("\n");
	    clipboardContents.append("\n");
	}
	// Leaves rowCounter on the row after the headings; convertJTableToPdfTable adds one more
	// before the data.
	rowCounter++;
    }

    public ArrayList getSuppressRepeatingValues()
    {
	// The live list is returned, so changes to it affect later exports.
	return suppressRepeatingValue;
    }

    public void setSuppressRepeatingValueForCol(int col)
    {
	// Adding the same column twice does no harm, because only contains is checked.
	suppressRepeatingValue.add(new Integer(col));
    }

    public StringBuffer getClipboardContents()
    {
	// Null until an export has run with clipboard copying on; it then holds the text from that
	// export.
	return clipboardContents;
    }

}
