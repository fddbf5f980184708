/*
 * Renders a Swing SelectionTable, and optionally further tables, into a PDF report with iText, and
 * can also copy the same cell texts to the clipboard as tab-separated text. writePDF chooses or
 * creates the output file and installs the page header and footer through writeReportHeader before
 * opening the document. It then passes each table to convertJTableToPdfTable, which walks the
 * rows, reads each cell's text through its Swing renderer and appends cells to an iText Table that
 * is written to the document at page or section breaks. Group-by totals and last values,
 * suppressed repeat values, the last embedded header spec, pageCounter and the clipboard buffer
 * are instance state shared across these calls, and most of it is reset when a table conversion
 * starts. The protected and public hook methods do nothing here, so subclasses can add stamps,
 * notes, footers, styling or altered values.
 */
package co.obvanex.model.utils;

import co.obvanex.model.TillPanelModelInterface;
import co.obvanex.model.utils.helpers.ArrayHelper;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.persistence.utils.PersistenceCalendar;
import co.obvanex.ui.UIConstants;
import co.obvanex.ui.datanavigation.SelectionTable;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Cell;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.JTextComponent;

public class PDFWriter {

	/**
	 * Folder, relative to the working directory, that writePDF creates when missing and fills with
	 * numbered report files when no explicit output path is given.
	 */
	public final static String REPORTS_FOLDER = "reports";
	
	private static final float CELL_LEADING = 8f;
	private static final float CELL_LEADING_V2UI = 8f;
	/**
	 * Row budget per page. It is compared against a float rowCounter in which spacer rows before
	 * group totals count as half a row.
	 */
	int rowsPerPage;
	Rectangle pageSize;
	PdfWriter pdfWriter = null;
	/**
	 * Zero while the first page of a section is being built. Heading text is only copied to the
	 * clipboard while it is zero, so repeated headings on later pages are not copied again.
	 */
	int pageCounter = 0;
	/**
	 * Passed to Table.setSpacing for every data table, so it sets the gap around cells rather than
	 * the cell padding, which is fixed at 0.
	 */
	float padding;

	/**
	 * Tab-separated copy of the report. It is non-null only after writeReportHeader ran with
	 * copying enabled, and every append elsewhere is skipped while it is null.
	 */
	StringBuffer clipboardContents = null;
	/**
	 * Zero-based model column indexes left out of both the PDF table and the clipboard text.
	 * addAdditionalTables replaces this list for each extra table, and the last replacement stays
	 * in place afterwards.
	 */
	ArrayList hideColumns = new ArrayList();
	/**
	 * Table width as a percentage of the available page width, passed to Table.setWidth.
	 */
	float tableWidth = 100f;
	/**
	 * Zero-based column whose value change starts a new report section on a new page; -1 turns
	 * this off.
	 */
	int forceNewPageOnValueChangeForCol = -1;
	/**
	 * One-based column numbers, compared against col + 1. A change in any of them triggers a
	 * totals row for that group.
	 */
	Integer[] forceGroupByOnValueChangeForCols = null;
	/**
	 * When true, a forced page break also writes the table footer totals for the section that just
	 * ended.
	 */
	boolean forceShowFooterOnValueChange = false;

	/**
	 * Value of the forced page-break column in the previous row; null until the first row of a
	 * table is read.
	 */
	String forceNewPageLastValue = null;
	/**
	 * Last seen value of each group-by column, keyed by one-based column number.
	 */
	HashMap<Integer, String> forceGroupByLastValues = new HashMap();
	/**
	 * How many PDF columns the "Totals for" label spans, keyed by one-based group-by column.
	 */
	HashMap<Integer, Integer> forceGroupByColSpans = new HashMap();
	/**
	 * One-based column where the "Totals for" label of each group-by column is placed. Its keys
	 * also mark columns drawn with a left border.
	 */
	HashMap<Integer, Integer> forceGroupByColPositions = new HashMap();
	/**
	 * Running sums per group-by column: the outer key is the group-by column, the inner key the
	 * one-based data column, and the Pair holds the BigDecimal sum and a value count.
	 */
	HashMap<Integer, HashMap<Integer, Pair>> forceGroupByTotals = new HashMap();
	/**
	 * Last printed text per zero-based suppressed column. Null means no value is remembered, so
	 * the next row prints every column in full.
	 */
	Hashtable<Integer, String> suppressRepeatLastValues = null;
	/**
	 * Zero-based columns whose value is blanked when it repeats the value printed in the row
	 * above.
	 */
	ArrayList suppressRepeatingValue = new ArrayList();

	/**
	 * Extra tables appended after the main table. The other additional* arrays are indexed in
	 * parallel with this one.
	 */
	SelectionTable[] additionalTables = null; // array of jtable objects
	String[][] additionalReportHeadings = null; // array of String[] array
												// reportHeadings for
												// additionalTables
	float[][] additionalOverrideColWidthPercs = null;// array of float[] arrays
														// - overrideColWidths
														// for additionalTables
	int[][] additionalHideCols = null;// array of int[] arrays - hidden columns
										// for additionalTables
	TillPanelModelInterface.TransactionSellingMode sellingMode = TillPanelModelInterface.TransactionSellingMode.OverCounter;

	/**
	 * False keeps each cell on a single line through setNoWrap and setMaxLines(1); true allows
	 * wrapping up to 500 lines per cell.
	 */
	private boolean allowWrapping = false;

	/**
	 * When false, no heading row is added and the table gets no repeating header row.
	 */
	public boolean showColumnHeadings = true;

	/**
	 * Switches to the compact layout: smaller fonts throughout, such as 6pt body text instead of
	 * 8pt, and a bold title.
	 */
	private boolean version2UI = false;

	/**
	 * Optional extra heading row above the column headings, keyed by one-based column; each list
	 * holds the span at index 0 and the text at index 1.
	 */
	Hashtable<Integer, ArrayList<Object>> additionalColumnHeaders = new Hashtable();

	/**
	 * Zero-based columns whose group totals show the mean of the non-zero values instead of the
	 * sum.
	 */
	ArrayList<Integer> totalRowUseAverageForCols = new ArrayList();
	
	/**
	 * Defaults to A4 with 52 rows per page, 0.3 cell spacing, no hidden columns and no forced page
	 * breaks.
	 */
	public PDFWriter() {
		this(PageSize.A4, 52);
	}

	public PDFWriter(Rectangle pageSize, int rowsPerPage) {
		this(pageSize, rowsPerPage, .3f);
	}

	public PDFWriter(Rectangle pageSize, int rowsPerPage, float padding) {
		this(pageSize, rowsPerPage, padding, new int[] {}, -1);
	}

	/**
	 * Copies the hidden column indexes into the list form used everywhere else; a forced page
	 * column of -1 disables section breaks.
	 */
	public PDFWriter(Rectangle pageSize, int rowsPerPage, float padding, int[] hideColumns,
			int forceNewPageOnValueChangeForCol) {
		this.pageSize = pageSize;
		this.rowsPerPage = rowsPerPage;
		this.padding = padding;
		this.forceNewPageOnValueChangeForCol = forceNewPageOnValueChangeForCol;
		for (int i = 0; i < hideColumns.length; i++) {
			this.hideColumns.add(new Integer(hideColumns[i]));
		}
	}

	public int getRowsPerPage() {
		return rowsPerPage;
	}

	public void setRowsPerPage(int rowsPerPage) {
		this.rowsPerPage = rowsPerPage;
	}

	/**
	 * Same as the full overload with the over-counter selling mode, which decides whether the
	 * standard end-of-report line is written.
	 */
	public File writePDF(String fileName, SelectionTable jtable, String[] reportHeading,
			boolean copyContentToClipboard, float[] overrideColWidthPercs, Vector totalRows, String reportFilePathAndName) {
		return writePDF(fileName, jtable, reportHeading, copyContentToClipboard, overrideColWidthPercs, totalRows, reportFilePathAndName, TillPanelModelInterface.TransactionSellingMode.OverCounter);

	}
	
	/**
	 * Returns the written file. Failures are logged and swallowed, so the caller still gets a File
	 * even when nothing was written.
	 */
	public File writePDF(String fileName, SelectionTable jtable, String[] reportHeading,
			boolean copyContentToClipboard, float[] overrideColWidthPercs, Vector totalRows, String reportFilePathAndName, 
			TillPanelModelInterface.TransactionSellingMode sellingMode) {
		this.sellingMode = sellingMode;
		String reportName = "";
		// Margins are left 10, right 15, top 0 and bottom 5 points; the page header supplies the
		// visible top spacing.
		Document document = new Document(pageSize, 10, 15, 0, 5);
		try {

			// Without an explicit path, a free numbered name is searched for inside
			// REPORTS_FOLDER.
			if (reportFilePathAndName == null) {

				// check folder for report files exists
				if (!new File(REPORTS_FOLDER).exists())
					new File(REPORTS_FOLDER).mkdir();

				// The loop keeps trying the next number while opening the stream fails, which
				// happens when the file is locked by another process.
				boolean fileInUse = true;
				int fileId = 0;
				// Slashes are removed so the name cannot point into a subfolder of the reports
				// folder.
				String sanitizedFileName = StringHelper.removeChar(fileName,'/');
				while (fileInUse) {
					try {

						fileId++;
						// The counter is zero-padded to three digits: fileId 7 gives
						// "name-007.pdf" and fileId 12 gives "name-012.pdf".
						reportName = REPORTS_FOLDER + "/"
								+ sanitizedFileName
								+ ((fileId == 0) ? "" : "-"
										+ "0000000".substring(0, 3 - ("" + fileId).length()) + fileId) + ".pdf";

						// generate a file for outputting the report
						pdfWriter = PdfWriter.getInstance(document, new FileOutputStream(reportName));
						fileInUse = false;
					} catch (FileNotFoundException fnfe) {
						// After more than 50 failed names the search stops with an exception,
						// which the outer catch logs.
						if (fileId > 50)
							throw new Exception("Cannot write report file.");
						// file in use by another process, keep cycling through
						// until a file is available
					}
				}
			} else {
				pdfWriter = PdfWriter.getInstance(document, new FileOutputStream(reportFilePathAndName));
			}
			// Section state is cleared so a writer instance can be reused for another report.
			forceNewPageLastValue = null;
			pageCounter = 0;
			// The header and footer are installed before document.open() so they already apply to
			// the first page.
			writeReportHeader(reportHeading, document, copyContentToClipboard, jtable, 0);

			// open the document
			document.open();
			// The stamp hook runs after opening, because content can only be added to an open
			// document.
			writeStamp(document, jtable);
			writeHeaderNote(document);

			// Writes the main table; totalRows null means the table's own footer row is used for
			// totals.
			convertJTableToPdfTable(jtable, copyContentToClipboard, reportHeading, document, overrideColWidthPercs,
					totalRows);

			// Extra tables follow the main table in the same document and reuse the same
			// totalRows.
			if (getAdditionalTables() != null && getAdditionalTables().length > 0) {
				addAdditionalTables(copyContentToClipboard, totalRows, document);
			}
			// The transaction-document writer is checked first, so a writer matching both types
			// only takes the first branch; each branch runs only when instruction notes are not
			// blank.
			if (this instanceof PDFWriterLetterHeadTransDocument
					&& !((PDFWriterLetterHeadTransDocument) this).getInstructionNotes().trim().equals("")) {
				PDFWriterLetterHeadTransDocument pdffile = (PDFWriterLetterHeadTransDocument) this;
				pdffile.writeFootnote(document, true);
			} else if (this instanceof PDFWriterLetterHead
					&& !((PDFWriterLetterHead) this).getInstructionNotes().trim().equals("")) {
				PDFWriterLetterHead pdffile = (PDFWriterLetterHead) this;
				pdffile.writeFootnote(document);
			}
			// Purchase-order style modes get no standard end-of-report line.
			if (!sellingMode.isPurchaseOrderDescendant())
				writeFootnote(document);

		} catch (Exception e) {
			// Errors are logged and not rethrown, so a partially written report is still closed
			// below.
			ExceptionManager.writeToErrorLog(e);
			e.printStackTrace();
		} finally {
			// Closing writes the PDF out; it is skipped when the document never opened, for
			// instance when no output file could be created.
			try {
				if (document.isOpen())
					document.close();
			} catch (Exception e) {
				System.out.println("Error: " + e.getMessage());
			}

		}

		// With an explicit path reportName stays empty and never exists, so the explicit path is
		// returned.
		return (new File(reportName).exists()) ? new File(reportName) : new File(reportFilePathAndName);
	}

	/**
	 * Each extra table gets a title line and its own hidden columns and widths. An exception in
	 * one table is printed, and the loop goes on with the rest.
	 */
	protected void addAdditionalTables(boolean copyContentToClipboard, Vector totalRows, Document document) {
		for (int i = 0; i < getAdditionalTables().length; i++) {
			try {
				// Hidden columns are reset for every extra table, so the main table's list never
				// carries over.
				hideColumns = new ArrayList();
				if (additionalHideCols != null && additionalHideCols[i] != null) {
					hideColumns = new ArrayList(ArrayHelper.convertArrayToVector(additionalHideCols[i]));
				}
				if (document != null) {
					// A borderless one-column table writes a blank line and then the first heading
					// line of the extra table as its title.
					Table table = new Table(1);
					table.setDefaultCellBorder(Rectangle.NO_BORDER);
					table.addCell(new Cell(new Chunk(" ")));
					table.addCell(new Cell(new Chunk(additionalReportHeadings[i][0])));
					table.setBorder(Rectangle.NO_BORDER);
					table.setWidth(100f);
					document.add(table);
				}
				// additionalReportHeadings and additionalOverrideColWidthPercs must both have an
				// entry at index i; a null width entry makes widths come from the Swing column
				// widths.
				convertJTableToPdfTable(getAdditionalTables()[i], copyContentToClipboard, additionalReportHeadings[i],
						document, additionalOverrideColWidthPercs[i], totalRows);
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}

	}

	/**
	 * Hook called right after the stamp; it adds nothing here.
	 */
	public void writeHeaderNote(Document document) throws DocumentException {
	}

	/**
	 * Appends the centred "** END OF REPORT **" line in the end-of-report colour, at 8pt or at 6pt
	 * in the compact layout.
	 */
	public void writeFootnote(Document document) throws DocumentException {

		// An empty chunk is added first so the marker starts on a fresh line after the table.
		document.add(new Chunk("")); // line feed

		BaseFont baseFont = null;
		try {
			baseFont = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, false);
		} catch (IOException e) {
			// A font loading failure is only logged, and the marker is then built with a null base
			// font.
			ExceptionManager.writeToErrorLog(e);
		}
		Chunk chunk = new Chunk("** END OF REPORT **", new Font(baseFont, 8f, Font.BOLD, UIConstants.HIGHLIGHT_END_OF_REPORT));
		if (isVersion2UI())
			chunk = new Chunk("** END OF REPORT **", new Font(baseFont, 6f, Font.BOLD, UIConstants.HIGHLIGHT_END_OF_REPORT));
		Cell cell = new Cell(chunk);
		cell.setHorizontalAlignment(Rectangle.ALIGN_CENTER);
		Paragraph paragraph = new Paragraph(chunk);
		paragraph.setAlignment(Rectangle.ALIGN_CENTER);
		document.add(paragraph);

	}

	/**
	 * Stamps the report for its first row; section breaks call the row overload with the row that
	 * starts the new section.
	 */
	public void writeStamp(Document document, SelectionTable jtable) throws DocumentException {
		writeStamp(document, jtable, 0);
	}

	/**
	 * Hook for writing a stamp for a given row; it writes nothing here.
	 */
	public void writeStamp(Document document, SelectionTable jtable, int row) throws DocumentException {
	}

	/**
	 * reportHeading must have at least three entries because indexes 0 to 2 are read unchecked; a
	 * fourth line is optional and may be null. Blank lines are left out of the header, and the
	 * same lines start a fresh clipboard buffer.
	 */
	public void writeReportHeader(String[] reportHeading, Document document, boolean copyContentsToClipboard,
			JTable jtable, int currentRow) throws DocumentException, IOException, Exception {
		BaseFont baseFont = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, false);
		// A new buffer is created on each call, so later sections need the merge done in
		// convertJTableToPdfTable to keep earlier text.
		if (copyContentsToClipboard) {
			clipboardContents = new StringBuffer();
			if (!reportHeading[0].equals("")) {
				clipboardContents.append(reportHeading[0]);
				clipboardContents.append("\n");
			}
			if (!reportHeading[1].equals("")) {
				clipboardContents.append(reportHeading[1]);
				clipboardContents.append("\n");
			}
			if (!reportHeading[2].equals("")) {
				clipboardContents.append(reportHeading[2]);
				clipboardContents.append("\n");
			}
			if (reportHeading.length > 3 && reportHeading[3] != null && !reportHeading[3].equals("")) {
				clipboardContents.append(reportHeading[3]);
				clipboardContents.append("\n");
			}
			clipboardContents.append("\n");
		}
		Chunk chunk1 = null;
		Chunk chunk2 = null;
		Chunk chunk3 = null;
		Chunk chunk4 = null;
		int headers = 0;
		// The title is 16pt normal, or 10pt bold in the compact layout; the other lines are 10pt,
		// or 8pt and 6pt in the compact layout.
		if (!reportHeading[0].equals("")) {
			chunk1 = new Chunk(reportHeading[0], new Font(baseFont, (isVersion2UI() ? 10 : 16),
					(isVersion2UI() ? Font.BOLD : Font.NORMAL), Color.BLACK));
			headers++;
		}
		if (!reportHeading[1].equals("")) {
			chunk2 = new Chunk(reportHeading[1], new Font(baseFont, (isVersion2UI() ? 8 : 10), Font.NORMAL,
					Color.BLACK));
			headers++;
		}
		if (!reportHeading[2].equals("")) {
			chunk3 = new Chunk(reportHeading[2], new Font(baseFont, isVersion2UI() ? 6 :  10, Font.NORMAL,
					Color.BLACK));
			headers++;
		}
		if (reportHeading.length > 3 && reportHeading[3] != null && !reportHeading[3].equals("")) {
			chunk4 = new Chunk(reportHeading[3], new Font(baseFont, isVersion2UI() ? 6 : 10, Font.NORMAL,
					Color.BLACK));
			headers++;
		}
		// The header table has one row per non-blank line, so with two blank lines it has two
		// rows.
		Table headerTable = new Table(1, headers);
		
		// repeat the heading rows on following pages
		headerTable.setLastHeaderRow(headers);
		
		if (chunk1 != null) {
			Cell headerCell = new Cell(chunk1);
			headerCell.setBorder(Rectangle.NO_BORDER);
			headerCell.setHorizontalAlignment(Rectangle.ALIGN_CENTER);
			headerTable.addCell(headerCell);
		}
		if (chunk2 != null) {
			Cell headerCell = new Cell(chunk2);
			headerCell.setBorder(Rectangle.NO_BORDER);
			headerCell.setLeading(14);
			headerCell.setHorizontalAlignment(Rectangle.ALIGN_CENTER);
			headerTable.addCell(headerCell);
		}
		if (chunk3 != null) {
			Cell headerCell = new Cell(chunk3);
			headerCell.setBorder(Rectangle.NO_BORDER);
			headerCell.setLeading(14);
			headerCell.setHorizontalAlignment(Rectangle.ALIGN_CENTER);
			headerTable.addCell(headerCell);
		}
		if (chunk4 != null) {
			Cell headerCell = new Cell(chunk4);
			headerCell.setBorder(Rectangle.NO_BORDER);
			headerCell.setLeading(14);
			headerCell.setHorizontalAlignment(Rectangle.ALIGN_CENTER);
			headerTable.addCell(headerCell);
		}
		headerTable.setBorder(Rectangle.NO_BORDER);
		headerTable.setWidth(100.0f);

		// The heading table is wrapped in a phrase and installed as an unnumbered page header, so
		// it repeats at the top of every page.
		Phrase headerPhrase = new Phrase();
		headerPhrase.add(headerTable);

		HeaderFooter header = new HeaderFooter(headerPhrase, false);
		headerPhrase.setLeading(5);
		header.setAlignment(Rectangle.ALIGN_CENTER); // center horizontally
		header.setBorder(Rectangle.NO_BORDER);
		header.setBottom(0);
		document.setHeader(header);

		// Footer text is the generation time, for example "05/03/2024 14:30      Page ", followed
		// by the page number that iText fills in.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

		Chunk dateChunk = new Chunk(sdf.format(new PersistenceCalendar().getTime()) + "      Page ", new Font(
				baseFont, (isVersion2UI() ? 6 : 8), Font.NORMAL, Color.BLACK));

		// Giving HeaderFooter both a before and an after phrase turns on page numbering between
		// them.
		HeaderFooter footer = new HeaderFooter(new Phrase(dateChunk), new Phrase(" "));

		footer.setAlignment(Rectangle.ALIGN_RIGHT);
		footer.setBorder(Rectangle.NO_BORDER);
		document.setFooter(footer);

	}

	/**
	 * Builds and writes one table. Rows are added cell by cell, and the table is handed to the
	 * document when the page budget or a section break demands it and once more at the end.
	 * Returns the last table built, which is already added when rows were pending.
	 */
	public Table convertJTableToPdfTable(SelectionTable jtable, boolean copyContentToClipboard,
			String[] reportHeading, Document document, float[] overrideColWidthPercs, Vector totalRows)
			throws DocumentException, IOException, Exception {
		boolean debug = false;
		int startRow = 0;
		int endRow = 0;

		// Per-table state is cleared so one table's groups, suppressed values or embedded headers
		// never leak into the next.
		forceNewPageLastValue = null;
		lastHeaderColumnString = null;
		forceGroupByLastValues = new HashMap();
		suppressRepeatLastValues = null;

		BaseFont baseFont = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, false);
		// The visible column count assumes every hidden index is a real column of this model; a
		// duplicate or out-of-range index would make the width array the wrong size.
		int cols = jtable.getModel().getColumnCount();
		int numHiddenCols = 0;
		if (hideColumns != null)
			numHiddenCols = hideColumns.size();
		int visibleCols = cols - numHiddenCols;

		float[] colWidthPercs = new float[visibleCols];
		// Without override widths each visible column gets its share of the Swing widths: visible
		// widths 100, 300 and 100 give 0.2, 0.6 and 0.2.
		if (overrideColWidthPercs == null || overrideColWidthPercs.length <= 0) {
			int totalTableWidth = 0;
			for (int i = 0; i < cols; i++)
				if (!hideColumns.contains(new Integer(i)))
					totalTableWidth = totalTableWidth + jtable.getColumnModel().getColumn(i).getWidth();
			int colId = 0;
			for (int i = 0; i < cols; i++) {
				if (!hideColumns.contains(new Integer(i))) {
					float percWidth = (float) jtable.getColumnModel().getColumn(i).getWidth() / (float) totalTableWidth;
					colWidthPercs[colId++] = percWidth;
				}
			}
		} else {
			colWidthPercs = overrideColWidthPercs;
		}

		// The counter is reset here as well, so heading text of this table's first page is copied
		// to the clipboard.
		pageCounter = 0;

		Table table = null;
		// A failure here, for example a width array of the wrong length, leaves table null; all
		// rows are then skipped and only the footer steps run.
		try {
			table = createPdfTableAndSetHeadings(cols, colWidthPercs, jtable, baseFont);
		} catch (Exception eer) {

		}

		float rowCounter = 0f;
		if (table != null) {
			int dataRowsOutput = 0;
			boolean highlight = false;
			// rowCounter grows by one per row plus fractions for spacer rows, and at the end of
			// each row it is checked against rowsPerPage.
			for (int row = 0; row < jtable.getRowCount(); row++) {
				endRow = row;

				// Group totals are checked only once data cells have been written since the last
				// embedded header; otherwise totals and last values start empty.
				if (dataRowsOutput > 0) {
					rowCounter = showGroupByTotals(document, jtable, table, row, cols, colWidthPercs, rowCounter,
							baseFont, false);
				} else {
					forceGroupByTotals = new HashMap();
					forceGroupByLastValues = new HashMap();
				}

				// A totals block may have pushed the count over the budget before this row is
				// written.
				if (rowCounter > rowsPerPage) {
					rowCounter = 0;
					table = generateNewPage(document, jtable, table, cols, colWidthPercs, baseFont);
				}
				// Columns 1 and 2 are read only to detect embedded header rows; read errors leave
				// the value empty, and the row is then treated as data.
				String formattedValueCol1 = "";
				String formattedValueCol2 = "";
				try {
					int colmn = 1;
					Object objct = jtable.getCellRenderer(row, colmn).getTableCellRendererComponent(jtable,
							jtable.getValueAt(row, colmn), false, false, row, colmn);
					formattedValueCol1 = (getFormattedValue(jtable, row, colmn, objct));
				} catch (Exception eerer) {
					eerer.printStackTrace();
				}
				try {
					int colmn = 2;
					Object objct = jtable.getCellRenderer(row, colmn).getTableCellRendererComponent(jtable,
							jtable.getValueAt(row, colmn), false, false, row, colmn);
					formattedValueCol2 = (getFormattedValue(jtable, row, colmn, objct));
				} catch (Exception eerer) {
					eerer.printStackTrace();
				}

				boolean isDataRow = false;
				// A row counts as an embedded header when column 1 or 2 contains all of '[', ']',
				// ',' and ';'.
				if ((formattedValueCol1.indexOf("[") > -1 && formattedValueCol1.indexOf("]") > -1
						&& formattedValueCol1.indexOf(",") > -1 && formattedValueCol1.indexOf(";") > -1)
						|| (formattedValueCol2.indexOf("[") > -1 && formattedValueCol2.indexOf("]") > -1
								&& formattedValueCol2.indexOf(",") > -1 && formattedValueCol2.indexOf(";") > -1)) {

					/**
					 * When formatting embedded header format is as follows.
					 * 
					 * [1;3;HEADER 1],[4;2;HEADER 2]
					 */

					dataRowsOutput = 0;
					forceGroupByTotals = new HashMap();
					forceGroupByLastValues = new HashMap();
					String headersColsStr = "";
					// Text from the first '[' on is kept and the brackets are removed: "X
					// [1;3;A],[4;2;B]" gives "1;3;A,4;2;B". Column 2 wins when both columns match.
					if (formattedValueCol1.indexOf("[") > -1 && formattedValueCol1.indexOf("]") > -1)
						headersColsStr = formattedValueCol1.substring(formattedValueCol1.indexOf("[")).replace("[", "")
								.replace("]", "");
					if (formattedValueCol2.indexOf("[") > -1 && formattedValueCol2.indexOf("]") > -1)
						headersColsStr = formattedValueCol2.substring(formattedValueCol2.indexOf("[")).replace("[", "")
								.replace("]", "");
					// The next row is looked ahead; when it does not exist the "[]" fallback also
					// counts as a header, so a header on the table's last row writes nothing.
					formattedValueCol1 = "[]";
					formattedValueCol2 = "[]";
					try {
						int colmn = 1;
						Object objct = jtable.getCellRenderer(row + 1, colmn).getTableCellRendererComponent(jtable,
								jtable.getValueAt(row + 1, colmn), false, false, row + 1, colmn);
						formattedValueCol1 = (getFormattedValue(jtable, row + 1, colmn, objct));
					} catch (Exception eerer) {
						formattedValueCol1 = "[]";
					}
					try {
						int colmn = 2;
						Object objct = jtable.getCellRenderer(row + 1, colmn).getTableCellRendererComponent(jtable,
								jtable.getValueAt(row + 1, colmn), false, false, row + 1, colmn);
						formattedValueCol2 = (getFormattedValue(jtable, row + 1, colmn, objct));
					} catch (Exception eerer) {
						formattedValueCol2 = "[]";
					}

					// only output the headers when the next row is not itself
					// an embedded header row
					if (!(formattedValueCol1.indexOf("[") > -1 && formattedValueCol1.indexOf("]") > -1)
							&& !(formattedValueCol2.indexOf("[") > -1 && formattedValueCol2.indexOf("]") > -1)) {
						outputFormattedDataEmbeddedHeader(jtable, table, cols, baseFont, headersColsStr);
					}

				} /* END IF is data row */
				else {

					// Ordinary data row: each column is rendered, optionally blanked, checked for
					// section breaks and group totals, and then added.
					for (int col = 0; col < cols; col++) {

						boolean suppressed = false;
						Object obj = jtable.getCellRenderer(row, col).getTableCellRendererComponent(jtable,
								jtable.getValueAt(row, col), false, false, row, col);

						String formattedValue = getFormattedValue(jtable, row, col, obj);

						// suppress repeating value option
						if (suppressRepeatingValue != null && suppressRepeatingValue.contains(new Integer(col))) {

							// The map is created lazily here because resets elsewhere set it back
							// to null.
							if (suppressRepeatLastValues == null)
								suppressRepeatLastValues = new Hashtable();

							// The first value in a column is always printed; later ones are
							// blanked while their trimmed text equals the previous printed value.
							if (!suppressRepeatLastValues.containsKey(col)) {
								suppressRepeatLastValues.put(col, formattedValue);
							} else {
								String lastFormattedValue = suppressRepeatLastValues.get(col);
								if (lastFormattedValue.trim().equals(formattedValue.trim())) {
									formattedValue = "";
									suppressed = true;
								} else {
									suppressRepeatLastValues.put(col, formattedValue);
								}
							}
						}

						// force a new page when value for a particular column changes; checked
						// before the row's first cell, so the whole row goes to the new page
						if (col == 0 && forceNewPageOnValueChangeForCol > -1) {
							// Checked only at column 0, so the new section starts before any cell
							// of this row is added.
							String forceNewPageValue = getFormattedValue(jtable, row, forceNewPageOnValueChangeForCol,
									jtable.getCellRenderer(row, forceNewPageOnValueChangeForCol).getTableCellRendererComponent(jtable,
											jtable.getValueAt(row, forceNewPageOnValueChangeForCol), false, false, row, forceNewPageOnValueChangeForCol));
							// start new page if force is ON, and if LastValue
							// not null or has changed
							if (forceNewPageLastValue == null) {
								// The first row only records the value, so a report never opens
								// with an empty section.
								forceNewPageLastValue = forceNewPageValue;
							} else if (!forceNewPageLastValue.equals(forceNewPageValue)) {
								// Hooks and optional footer cover rows startRow to endRow - 1, the
								// rows of the section that is ending.
								rowCounter = rowCounter + applyForcedFooter(document, jtable, startRow, endRow - 1,
										baseFont, table);

								// show final total for group
								if (forceShowFooterOnValueChange) {
									rowCounter = rowCounter + convertJTableFooter(jtable, totalRows, baseFont, table,
											endRow - 1);
									suppressRepeatLastValues = null; // reset
									// suppress
									// repeat
									// values
								}
								// The new section begins at the current row.
								startRow = endRow;

								// output continued / new header
								pageCounter = 0;
								// Both counters are reset so the new section starts with a full
								// page budget and copies its headings to the clipboard again.
								rowCounter = 0;
								if (document != null) {
									document.add(table);
									writeFootnote(document);
									table = createPdfTableAndSetHeadings(cols, colWidthPercs, jtable, baseFont);
									document.resetPageCount();
									document.resetFooter();
									// writeReportHeader replaces the clipboard buffer, so the
									// earlier buffer has the new one appended and then becomes the
									// buffer again, which keeps all sections.
									StringBuffer earlierClipboardContents = clipboardContents;
									writeReportHeader(reportHeading, document, copyContentToClipboard, jtable, row);
									if (earlierClipboardContents != null && clipboardContents != earlierClipboardContents)
										clipboardContents = earlierClipboardContents.append(clipboardContents);
									// The page break follows the header reset, so the new page
									// shows the heading of the new section and page numbering
									// starts again.
									document.newPage();
									writeStamp(document, jtable, row);
								}

								forceNewPageLastValue = forceNewPageValue;

							}

						}

						// accumulate totals for col when force group by on value
						// change
						if (this.forceGroupByOnValueChangeForCols != null
								&& this.forceGroupByOnValueChangeForCols != null) {
							// Any exception is printed, so a failure in the totals never stops the
							// row from being written.
							try {
								// Each numeric cell of the row is added to the running totals of
								// every group-by column, so each grouping level sums
								// independently.
								for (int groupByCol : this.forceGroupByOnValueChangeForCols) {

									BigDecimal thisVal = new BigDecimal(0);
									// Text such as "1,234.50" becomes 1234.50 once commas are
									// removed; text that cannot be parsed adds zero.
									if (StringHelper.isNumber(formattedValue)) {
										try {
											thisVal = new BigDecimal(formattedValue.replace(",", "").trim());
										} catch (Exception ee) {
											// cannot parse to numeric
										}

										BigDecimal cummulativeVal = thisVal;
										int countValues = 1;
										// For averaged columns only values outside plus or minus
										// 0.005 are counted, so zeros do not pull the mean down:
										// 10, 0 and 20 give a sum of 30 over a count of 2.
										if (getTotalRowUseAverageForCols() != null
												&& getTotalRowUseAverageForCols().contains(col)) {
											if (thisVal.floatValue() < -0.005 || thisVal.floatValue() > 0.005)
												countValues = 1;
											else
												countValues = 0;
										}

										// Totals use one-based column keys, so column 0 is stored
										// under 1.
										HashMap<Integer, Pair> map = new HashMap();
										// if col totals already exist, add new
										// total to them
										if (forceGroupByTotals.containsKey(groupByCol)) {
											map = forceGroupByTotals.get(groupByCol);
											if (forceGroupByTotals.get(groupByCol).containsKey(col + 1)) {
												Pair pair = forceGroupByTotals.get(groupByCol).get(col + 1);
												cummulativeVal = ((BigDecimal) pair.get(0)).add(thisVal);
												if (getTotalRowUseAverageForCols().contains(col))
													countValues = ((Integer) pair.get(1)) + countValues;
											}
										}
										// For non-averaged columns the count stays 1, so the
										// totals row divides the sum by 1 and shows the plain sum.
										map.put(new Integer(col + 1), new Pair(cummulativeVal, countValues));
										forceGroupByTotals.put(new Integer(groupByCol), map);
									}
								}
							} catch (Exception ee) {
								// cannot perform task
								ee.printStackTrace();
							}

						}

						// The fraction left by half-row spacers is kept while the integer part
						// comes back from applyValueToCell: 10.5 passes 10 and returns 10.5 when
						// the hooks leave it unchanged.
						rowCounter = (rowCounter % 1) + applyValueToCell(jtable, table, row, col, obj, formattedValue, cols,
								(new Float(rowCounter)).intValue(), 1, suppressed, baseFont, false, -1);

						// The count grows per cell, not per row; any value above zero means data
						// was written since the last header.
						dataRowsOutput++;
					}

					highlight = !highlight;

				}
				
				// Ends the clipboard line of the row, including header rows.
				if (clipboardContents != null)
					clipboardContents.append("\n");
				// One count per row; the page check below then decides whether a new page has to
				// start.
				rowCounter = rowCounter + 1;
				if (rowCounter > rowsPerPage) {
					rowCounter = 0;
					table = generateNewPage(document, jtable, table, cols, colWidthPercs, baseFont);
				}
			}
			// Final call with isLastRow set, so every group that has a remembered value prints its
			// totals even though no value changed.
			rowCounter = showGroupByTotals(document, jtable, table, jtable.getRowCount() - 1, cols, colWidthPercs, rowCounter, baseFont, true);
		}

		// Clipboard text is copied only after all rows, so it holds the whole table.
		if (clipboardContents != null)
			StringHelper.copyToClipboard(clipboardContents.toString());

		// Hooks for the last section cover startRow to endRow, the final row included.
		rowCounter = rowCounter + applyForcedFooter(document, jtable, startRow, endRow, baseFont, table);

		// The footer row counts as one more row when the table's own total row is shown.
		rowCounter = rowCounter + convertJTableFooter(jtable, totalRows, baseFont, table, jtable.getRowCount() - 1);

		// Page and row counters are advanced before the last table is handed to the document.
		if (rowCounter > 0) {
			rowCounter = 0;
			pageCounter++;
			if (document != null && table != null) {
				document.add(table);
			}
		}

		return table;
	}

	/**
	 * When formatting embedded header format is as follows.
	 * 
	 * [Enter in the second or third column]
	 * 
	 * [1;3;HEADER 1],[4;2;HEADER 2],[6;1;HEADER 3]
	 * 
	 * The example above gives headers 1 ; 2 and 3 -> being positioned at
	 * column 1, 4 and 6 respectively, with column spans 3, 2 and 1,
	 * respectively
	 */
	private void outputFormattedDataEmbeddedHeader(SelectionTable jtable, Table table, int cols, BaseFont baseFont,
			String headersColsStr) {
		// A null spec repeats the last one; this is how generateNewPage repeats embedded headers
		// on a new page.
		if (headersColsStr != null)
			lastHeaderColumnString = headersColsStr;
		else
			headersColsStr = lastHeaderColumnString;
		
		int lastColPopulated = 0;
		// Each comma-separated entry is "position;span;text" with a one-based position: "4;2;B"
		// puts B at zero-based column 3 spanning 2 columns.
		String[] headersColStr = headersColsStr.split(",");
		for (String headersStr : headersColStr) {
			String headerText = "";
			String[] headerStr = headersStr.split(";");
			int colPos = Integer.parseInt(headerStr[0]) - 1;
			int colSpan = Integer.parseInt(headerStr[1]);
			headerText = headerStr[2];
			// Tracks the first column after the rightmost header so the remaining columns can be
			// filled with blanks.
			if (colPos + colSpan > lastColPopulated)
				lastColPopulated = colPos + colSpan;

			try {
				addColumnHeading(0, cols, jtable, baseFont, table, colPos, colSpan, headerText);
			} catch (Exception ee) {
				ee.printStackTrace();
			}
			// Header rows are followed by a blank clipboard line, on the first page only.
			if (clipboardContents != null && pageCounter == 0) {
				clipboardContents.append("\n");
				clipboardContents.append("\n");
			}

		}
		
		// if the rest of the columns have not been populated, then output them with blanks as headers
		while (lastColPopulated < cols) {
			// With 7 columns and a rightmost header "4;2;B", the counter is 5, so blank headings
			// are added at columns 5 and 6 to complete the row.
			try {
				addColumnHeading(0, cols, jtable, baseFont, table, lastColPopulated, 1, " ");
			} catch (Exception ee) {
				ee.printStackTrace();
			}
			lastColPopulated++;
		}
		if (clipboardContents != null && pageCounter == 0) {
			clipboardContents.append("\n");
			clipboardContents.append("\n");
		}
		
		
		
	}
	
	private String lastHeaderColumnString = null;

	/**
	 * Starts a new page only for tables with embedded headers. Other tables are returned unchanged
	 * and rely on iText's repeating header rows when they overflow a page.
	 */
	private Table generateNewPage(Document document, SelectionTable jtable, Table table, int cols,
			float[] colWidthPercs, BaseFont baseFont) throws DocumentException, BadElementException {
		if (lastHeaderColumnString == null)
			// no embedded headers for table -> use normal pagination
			return table; 
	
		// Later pages no longer copy headings to the clipboard, and suppressed values print again
		// on the new page.
		pageCounter++;
		suppressRepeatLastValues = null; // reset suppress repeat values

		// output a new header
		if (document != null) {
			// The filled table is written out before a fresh one with the same widths and headings
			// replaces it.
			document.add(table);
		}

		// The new table repeats the normal column headings and then the remembered embedded
		// headers.
		table = createPdfTableAndSetHeadings(cols, colWidthPercs, jtable, baseFont);
		System.out.println("lastHeaderColumnString: " + lastHeaderColumnString);
		if (lastHeaderColumnString != null)
			outputFormattedDataEmbeddedHeader(jtable, table, cols, baseFont, null);
		if (document != null)
			document.newPage();
		return table;
	}

	/**
	 * Check if grouping needs to be shown - add totals row(s) if needed
	 */
	private float showGroupByTotals(Document document, SelectionTable jtable, Table table, int row, int cols,
			float[] colWidthPercs, float rowCounter, BaseFont baseFont, boolean isLastRow) throws BadElementException,
			Exception {
		// Nothing can have changed before any row was output, so the first row only records values
		// further down.
		if (rowCounter == 0 && pageCounter == 0 && forceGroupByLastValues.isEmpty())
			return rowCounter;
		if (forceGroupByOnValueChangeForCols == null || forceGroupByOnValueChangeForCols.length == 0)
			return rowCounter;

		// Maps each group-by column that needs totals to the group value being closed.
		HashMap<Integer, String> showTotalsFor = new HashMap();
		for (int col = 0; col < cols; col++) {
			String formattedValue = getFormattedValue(jtable, row, col);

			if (forceGroupByOnValueChangeForCols != null
					&& ArrayHelper.contains(forceGroupByOnValueChangeForCols, col + 1)) {
				if (forceGroupByLastValues.containsKey(col + 1)) {
					String forceGroupByLastValue = forceGroupByLastValues.get(col + 1);
					String forceGroupByColValue = formattedValue;
					// Once one group column has changed, each later column checked in this loop is
					// closed too, so a change in an outer group also closes the groups nested in
					// it.
					if (isLastRow || !forceGroupByLastValue.trim().equals(forceGroupByColValue.trim())
							|| showTotalsFor.size() > 0) {
						showTotalsFor.put(col + 1, forceGroupByLastValue);
					}
				}
			}

		}

		// Keys are sorted high to low so the innermost group's totals are written before the outer
		// ones.
		Set<Integer> keySet = showTotalsFor.keySet();
		ArrayList<Integer> sortableKeyList = new ArrayList();
		for (int i = 0; i < keySet.toArray().length; i++) {
			sortableKeyList.add((Integer) keySet.toArray()[i]);
		}
		Collections.sort(sortableKeyList);
		Collections.reverse(sortableKeyList);

		// When the outermost group, the lowest column number, is closed, a larger spacer row
		// separates it from the next group.
		boolean requireSpacerRowAfter = false;
		if (sortableKeyList.size() > 0) {
			Object[] groupCols = ArrayHelper.convertArrayToVector(forceGroupByOnValueChangeForCols).toArray();
			ArrayList<Integer> sortedGroupCols = new ArrayList();
			for (int i = 0; i < groupCols.length; i++) {
				sortedGroupCols.add( (Integer) groupCols[i]);				
			}
			Collections.sort(sortedGroupCols);

			int minKey = sortedGroupCols.get(0);
			// totals for the grouped column with the lowest col id are being shown
			if (showTotalsFor.containsKey(minKey))
				requireSpacerRowAfter = true;
		}

		// Each closed group gets a half-row spacer, then a totals row, after which its sums are
		// removed so the next group starts from zero.
		for (int showTotalsForCol : sortableKeyList) {
			HashMap<Integer, Pair> totals = (HashMap) forceGroupByTotals.get(showTotalsForCol);

			// The suppressed value of the group column is dropped so the first row of the next
			// group prints its value again.
			if (suppressRepeatLastValues != null && suppressRepeatLastValues.containsKey(showTotalsForCol - 1))
				suppressRepeatLastValues.remove(showTotalsForCol - 1);

			// With no configured label position the value stays -1; no column then gets the label,
			// and every totals cell gets the top border.
			int totalColPos = -1;
			if (forceGroupByColPositions.containsKey(showTotalsForCol)) {
				totalColPos = forceGroupByColPositions.get(showTotalsForCol);
			}

			generateSpacerRow(table, cols, baseFont, 3, showTotalsForCol);
			rowCounter = rowCounter + 0.5f;

			for (int col = 0; col < cols; col++) {
				int colspan = 1;

				// Columns without totals are written as empty text fields.
				Object obj = new JTextField("");
				// The label names the group being closed: for a region column ending at "North" it
				// reads "Totals for North".
				if (totalColPos == col + 1) {
					obj = new JTextField("Totals for " + showTotalsFor.get(showTotalsForCol));
					if (forceGroupByColSpans.containsKey(showTotalsForCol))
						colspan = forceGroupByColSpans.get(showTotalsForCol);
				} else {
					if (totals != null && totals.containsKey(col + 1)) {
						try {
							obj = jtable.getCellRenderer(row, col).getTableCellRendererComponent(jtable,
									jtable.getValueAt(row, col), false, false, row, col);
							// The renderer of the current row is reused only for alignment and
							// format; its text is replaced by the total, and a zero count is
							// treated as 1.
							int divisor = (Integer) totals.get(col + 1).get(1);
							if (divisor == 0)
								divisor = 1;

							// Sum over count with two decimals, rounding half even: 30 over 2
							// gives "15.00".
							String number = ((BigDecimal) totals.get(col + 1).get(0)).divide(new BigDecimal(divisor), 2,
									BigDecimal.ROUND_HALF_EVEN).toPlainString();
							((DefaultTableCellRenderer) obj).setText(number);
						} catch (Exception ee) {
							ee.printStackTrace();
						}

					}
				}

				String formattedValue = getFormattedValue(jtable, row, col, obj);

				// output integer values if the value printed out in the row
				// above doesn't show a decimal number
				if (totals != null && totals.containsKey(col + 1)) {
					// The data row above decides the style: if its text has no decimal point, the
					// total is shown as a whole number.
					try {

						// get the value of the a cell in the row above current
						// row
						Object objPrev = jtable.getCellRenderer(row - 1, col).getTableCellRendererComponent(jtable,
								jtable.getValueAt(row - 1, col), false, false, row - 1, col);

						// if the value of the current cell in the row above has
						// no cents
						// i.e. if it does not have a dot/decimal in it
						if (objPrev != null
								&& !getFormattedValue(jtable, row - 1, col, objPrev).contains(".")) {

							int divisor = (Integer) totals.get(col + 1).get(1);
							if (divisor == 0)
								divisor = 1;

							// The division is done in float and truncated, then grouped: 2500.9
							// becomes "2,500".
							formattedValue = ""
									+ new DecimalFormat("#,###,##0").format(new BigDecimal(
											((BigDecimal) totals.get(col + 1).get(0)).floatValue() / (float) divisor)
											.intValue());
						}

					} catch (Exception eere) {
						// Cannot retrieve original value. Don't show as int.
						// i.e. leave value as is
						eere.printStackTrace();
					}
				}

				// The same fraction-keeping scheme as for data rows, with colspan and total-row
				// styling passed through.
				rowCounter = (rowCounter % 1) + applyValueToCell(jtable, table, row, col, obj, formattedValue, cols,
						(new Float(rowCounter)).intValue(), colspan, false, baseFont, true, totalColPos);
				// Columns covered by a spanning label are skipped so the row keeps the right
				// number of cells.
				col = col + (colspan - 1);// advance col counter based on
				// colspan
			}
			forceGroupByTotals.remove(showTotalsForCol); // clear totals
			rowCounter = rowCounter + 1;
		}

		// remember the current group by values for the next time through
		for (int col = 0; col < cols; col++) {
			// The current row's group values become the reference for the next call; unchanged
			// values are left as they are.
			String formattedValue = getFormattedValue(jtable, row, col);

			if (forceGroupByOnValueChangeForCols != null
					&& ArrayHelper.contains(forceGroupByOnValueChangeForCols, col + 1)) {
				if (!forceGroupByLastValues.containsKey(col + 1)) {
					forceGroupByLastValues.put(col + 1, formattedValue);
				} else {
					String forceGroupByLastValue = forceGroupByLastValues.get(col + 1);
					String forceGroupByColValue = formattedValue;
					if (!forceGroupByLastValue.equals(forceGroupByColValue)) {
						forceGroupByLastValues.put(col + 1, formattedValue);
					}
				}
			}
		}

		// The outer-group spacer is only written between groups and can itself push the page over
		// budget.
		if (requireSpacerRowAfter && !isLastRow) {
			generateSpacerRow(table, cols, baseFont, 8, 0);
			
			rowCounter = rowCounter + 1;
			if (rowCounter > rowsPerPage) {
				rowCounter = 0;
				table = generateNewPage(document, jtable, table, cols, colWidthPercs, baseFont);
			}
		}

		return rowCounter;
	}

	/**
	 * Renders one cell as text. An unreadable or null value is rendered as Integer 0, and the
	 * result is "0" when rendering fails.
	 */
	public String getFormattedValue(SelectionTable jtable, int row, int col) {
		Object obj = null;
		try {
			Object value = null;
			try {
				value = jtable.getValueAt(row, col);
			} catch (Exception eere) {
				value = null;
			}
			if (value == null)
				value = new Integer(0);
			TableCellRenderer tableCellRenderer = jtable.getCellRenderer(row, col);
			obj = tableCellRenderer.getTableCellRendererComponent(jtable, value, false, false, row, col);
		} catch (Exception eere) {
			eere.printStackTrace();
			obj = null;
		}

		String formattedValue = "0";
		if (obj != null)
			formattedValue = getFormattedValue(jtable, row, col, obj);

		return formattedValue;
	}

	/**
	 * Adds one row of empty cells to the table, one for each visible column. leading sets its
	 * height, and totalsCol is the one-based group column being closed, or 0 for the outer-group
	 * separator.
	 */
	private void generateSpacerRow(Table table, int cols, BaseFont baseFont, int leading, int totalsCol) throws BadElementException, Exception {
		// spacer row
		for (int col = 0; col < cols; col++) {
			Chunk chunk = new Chunk("", getFontforCol(baseFont, col));
			Cell cell = new Cell(new Phrase(chunk));
			cell.setBorder(Rectangle.NO_BORDER);
			cell.setLeading(leading);
			if (!hideColumns.contains(new Integer(col)))
				addTheCell(table, cell, col);
			// For a totals spacer, cells left of the closed group column that are label positions
			// get a left border in the header colour, continuing the group guide lines.
			if (col < totalsCol && forceGroupByColPositions != null && forceGroupByColPositions.containsKey(col + 1)) {
				
				cell.setBorder(Rectangle.LEFT);
				if (totalsCol == 0) {
					cell.setBorder(Rectangle.LEFT | Rectangle.BOTTOM);
				}
				cell.setBorderColor(UIConstants.HIGHLIGHT_BACKGROUND_REPORT_HEADER);
			}			
			
		}
	}

	/**
	 * Adds one cell unless the column is hidden and returns the possibly updated row count. Hidden
	 * columns add nothing to the PDF or the clipboard.
	 */
	private int applyValueToCell(SelectionTable jtable, Table table, int row, int col, Object obj,
			String formattedValue, int cols, int rowCounter, int colspan, boolean suppressed, BaseFont baseFont,
			boolean isTotalRow, int totalColPos) throws BadElementException, Exception {

		if (!hideColumns.contains(new Integer(col))) {

			Font font = getFontforCol(baseFont, col);

			Chunk chunk = new Chunk(formattedValue, font);
			Cell cell = new Cell(new Phrase(chunk));
			cell.setBorder(Rectangle.NO_BORDER);

			// Without wrapping, long text is cut to one line so each row keeps its counted height.
			if (!isAllowWrapping()) {
				cell.setNoWrap(true);
				cell.setMaxLines(1);
			} else {
				cell.setNoWrap(false);
				cell.setMaxLines(500);
			}

			if (colspan > 1)
				cell.setColspan(colspan);

			// Right-aligned renderers stay right-aligned in the PDF; everything else keeps the
			// default left alignment.
			if (obj instanceof DefaultTableCellRenderer) {
				DefaultTableCellRenderer dtcr = (DefaultTableCellRenderer) obj;
				if (dtcr.getHorizontalAlignment() == DefaultTableCellRenderer.RIGHT) {
					cell.setHorizontalAlignment(Rectangle.ALIGN_RIGHT);
				}
			} else if (obj instanceof JTextComponent) {
				if ((((JTextComponent) obj)).getAlignmentX() == Component.RIGHT_ALIGNMENT) {
					cell.setHorizontalAlignment(Rectangle.ALIGN_RIGHT);
				}
			}

			cell.setVerticalAlignment(com.lowagie.text.Element.ALIGN_MIDDLE);
			// In a totals row, cells from the label position on get the highlight font and a top
			// border; with totalColPos -1 that means every cell.
			if (isTotalRow) {				
				if (col + 1 >= totalColPos) {
					font.setColor(UIConstants.HIGHLIGHT_END_OF_REPORT);
					cell.setBorder(com.lowagie.text.Rectangle.TOP);
					cell.setBorderColor(UIConstants.HIGHLIGHT_BACKGROUND_REPORT_HEADER);
					cell.setLeading(12);
				} else if (forceGroupByColPositions != null && forceGroupByColPositions.containsKey(col + 1)) {
					cell.setBorder(Rectangle.LEFT);	
					cell.setBorderColor(UIConstants.HIGHLIGHT_BACKGROUND_REPORT_HEADER);
				}
			} else if (forceGroupByColPositions != null && forceGroupByColPositions.containsKey(col + 1)) {
				cell.setBorder(Rectangle.LEFT);
				cell.setBorderColor(UIConstants.HIGHLIGHT_BACKGROUND_REPORT_HEADER);
			}
				

			// Blanked repeat cells bypass the addTheCell and postAddCell hooks and are added
			// directly.
			if (suppressed) {
				applyFurtherFormatting(col, cell, suppressed);
				table.addCell(cell);
			} else {
				applyFurtherFormatting(col, cell, suppressed);
				try {

					addTheCell(table, cell, col);
				} catch (Exception ee) {
					ee.printStackTrace();
				}
				rowCounter = postAddCell(jtable, table, row, col, cell, rowCounter);

			}

			// A tab follows every column except the last, whether or not later columns are hidden.
			if (clipboardContents != null) {
				clipboardContents.append(formattedValue);
				if (col < cols - 1)
					clipboardContents.append("\t");
			}
		}
		return rowCounter;
	}

	/**
	 * Only DefaultTableCellRenderer and text component renderers give text; any other component
	 * gives an empty string before the hook runs.
	 */
	private String getFormattedValue(SelectionTable jtable, int row, int col, Object obj) {
		String formattedValue = "";
		if (obj instanceof DefaultTableCellRenderer) {
			DefaultTableCellRenderer dtcr = (DefaultTableCellRenderer) obj;
			formattedValue = dtcr.getText();
		} else if (obj instanceof JTextComponent) {
			formattedValue = ((JTextComponent) obj).getText();
		}
		// Both CR/LF orders become a single newline so cell text does not get doubled line breaks.
		formattedValue = StringHelper.replace(formattedValue, "\n\r", "\n");
		formattedValue = StringHelper.replace(formattedValue, "\r\n", "\n");

		formattedValue = applyFurtherValues(jtable, row, col, formattedValue);

		return formattedValue;
	}

	/**
	 * Body font for every data cell: Helvetica, 8pt or 6pt in the compact layout; a new Font is
	 * made per call, so changing its colour affects one cell only.
	 */
	protected Font getFontforCol(BaseFont baseFont, int col) {
		return new Font(baseFont, (isVersion2UI() ? 6f : 8f), Font.NORMAL, Color.BLACK);
	}

	/**
	 * Footer for a single row of totals, passing row 0 as the total row.
	 */
	protected int convertJTableFooter(SelectionTable jtable, Vector totalRows, BaseFont baseFont, Table table)
			throws BadElementException {
		return convertJTableFooter(jtable, totalRows, baseFont, table, 0);
	}

	/**
	 * Writes the SelectionTable's own footer totals only when no totalRows are given and the table
	 * shows a total row. Returns 1 when the footer was added and 0 otherwise.
	 */
	protected int convertJTableFooter(SelectionTable jtable, Vector totalRows, BaseFont baseFont, Table table,
			int totalRow) throws BadElementException {
		// output footer data to the pdf file
		int rowCounter = 0;

		// without user defined totalRows, output the table's footer row
		if (totalRows == null) {
			// A row of faint dots in the header colour is added first as a separator between the
			// data and the totals.
			JTable footerTable = jtable.getFooterTable();
			int footerCols = footerTable.getColumnCount();
			if (jtable.isShowTotalRow() && footerTable.getRowCount() > 0) {
				int row = 0;
				rowCounter = rowCounter + 1;
				// Both loops skip hidden columns, so the footer has as many cells as the data
				// table has columns.
				for (int col = 0; col < footerCols; col++) {
					if (!hideColumns.contains(new Integer(col))) {
						Chunk chunk = new Chunk(".", new Font(baseFont, 6f, Font.NORMAL,
								UIConstants.HIGHLIGHT_BACKGROUND_REPORT_HEADER));
						Cell cell = new Cell(chunk);
						cell.setBorder(Rectangle.NO_BORDER);
						cell.setNoWrap(true);
						if (table != null)
							table.addCell(cell);
					}
				}

				for (int col = 0; col < footerCols; col++) {
					if (!hideColumns.contains(new Integer(col))) {
						String formattedValue = "";
						Object _obj = footerTable.getValueAt(row, col);
						Object obj = jtable.getCellRenderer(row, col).getTableCellRendererComponent(jtable, _obj, false,
								false, row, col);

						// The data table's renderer for row 0 formats the footer value so the
						// totals match the data formatting.
						if (obj instanceof SelectionTable.DefaultSelectionTableCellRenderer) {
							DefaultTableCellRenderer dtcr = (SelectionTable.DefaultSelectionTableCellRenderer) obj;
							formattedValue = dtcr.getText();
						} else if (obj instanceof JTextComponent) {
							formattedValue = ((JTextComponent) obj).getText();
						} else {
							// possible numeric
							if (_obj instanceof Number) {
								if (_obj != null) {
									// Numbers rendered by neither kind of renderer use two
									// decimals with grouping: 1234.5 becomes "1,234.50".
									String pattern = "#,###,##0.00";
									formattedValue = "0.00";
									try {
										DecimalFormat df = new DecimalFormat(pattern);
										formattedValue = df.format(_obj);
									} catch (Exception e) {
										formattedValue = "0.00";
									}
								} else
									formattedValue = "0.00";
							}
						}

						Chunk chunk = new Chunk(formattedValue, new Font(baseFont, 8f, Font.NORMAL, Color.BLACK));
						if (isVersion2UI())
							chunk = new Chunk(formattedValue, new Font(baseFont, 6f, Font.NORMAL, Color.BLACK));

						// Footer cells get a top border in the end-of-report colour and the footer
						// background.
						Cell cell = new Cell(new Phrase(chunk));
						cell.setBorder(Rectangle.TOP);
						cell.setBorderColor(UIConstants.HIGHLIGHT_END_OF_REPORT);
						cell.setNoWrap(true);

						if (obj instanceof DefaultTableCellRenderer) {
							DefaultTableCellRenderer dtcr = (DefaultTableCellRenderer) obj;
							if (dtcr.getHorizontalAlignment() == DefaultTableCellRenderer.RIGHT) {
								cell.setHorizontalAlignment(Rectangle.ALIGN_RIGHT);
							}
						} else if (obj instanceof JTextComponent) {
							if ((((JTextComponent) obj)).getAlignmentX() == Component.RIGHT_ALIGNMENT) {
								cell.setHorizontalAlignment(Rectangle.ALIGN_RIGHT);
							}
						}

						cell.setVerticalAlignment(com.lowagie.text.Element.ALIGN_MIDDLE);
						cell.setBackgroundColor(UIConstants.HIGHLIGHT_BACKGROUND_REPORT_FOOTER);

						if (table != null)
							table.addCell(cell);
					}
				}
			}
		}
		return rowCounter;
	}

	/**
	 * Hook for writing extra rows for the rows from startRow to endRow; the returned count is
	 * added to the page budget, and here it adds nothing.
	 */
	protected int applyForcedFooter(Document document, SelectionTable jtable, int startRow, int endRow,
			BaseFont baseFont, Table table) throws Exception {
		return 0;
	}

	/**
	 * Hook for styling a cell before it is added; suppressed tells whether its value was blanked.
	 */
	protected void applyFurtherFormatting(int col, Cell cell, boolean suppressed) {
	}

	/**
	 * Hook through which every non-suppressed data cell and spacer cell is added.
	 */
	protected void addTheCell(Table table, Cell cell, int col) throws Exception {
		table.addCell(cell);
	}

	/**
	 * Hook called after each non-suppressed cell; its return value becomes the new integer row
	 * count.
	 */
	protected int postAddCell(SelectionTable jtable, Table table, int row, int col, Cell cell, int rowCounter)
			throws Exception {
		return rowCounter;
	}

	/**
	 * Hook to change a cell's text after rendering; used for both printed values and group-value
	 * comparisons.
	 */
	protected String applyFurtherValues(SelectionTable jtable, int row, int col, String value) {
		return value;
	}

	/**
	 * Creates an empty table whose column count is the visible columns, then adds the optional
	 * extra heading row and the column headings. The heading rows are marked to repeat on each
	 * page.
	 */
	public Table createPdfTableAndSetHeadings(int cols, float[] colWidthPercs, SelectionTable jtable, BaseFont baseFont)
			throws BadElementException {
		// colWidthPercs must have exactly this many entries; otherwise setWidths fails and the
		// error is rethrown after printing the counts.
		Table table = new Table(cols - hideColumns.size());

		try {
			table.setWidths(colWidthPercs);
		} catch (BadElementException bee) {
			System.out.println("Wrong number of columns - received " + colWidthPercs.length + " expected " + (cols - hideColumns.size()));
			throw bee;
		}
		table.setBorder(Rectangle.NO_BORDER);
		table.setPadding(0);
		table.setSpacing(padding);
		table.setWidth(tableWidth);

		// output column headings
		int lastHeaderRow = 0;
		// With extra headings, those take row 0, the column headings row 1, and the last header
		// row is 1; without them the headings sit in row 0. Turning headings off sets -1 so no row
		// repeats.
		if (showColumnHeadings) {

			// extra additional column headings
			if (additionalColumnHeaders != null && additionalColumnHeaders.size() > 0) {
				try {
					addAdditionalColumnHeadings(lastHeaderRow, cols, jtable, baseFont, table);
				} catch (Exception eere) {
					eere.printStackTrace();
				}
				lastHeaderRow++;
			}

			try {
				addColumnHeadings(lastHeaderRow, cols, jtable, baseFont, table);
			} catch (Exception eere) {
				eere.printStackTrace();
			}
		}

		// repeat the heading rows on following pages
		table.setLastHeaderRow(showColumnHeadings ? lastHeaderRow : -1);

		return table;
	}

	/**
	 * Adds one bold heading per visible column from the Swing header values, then a blank
	 * clipboard line on the first page.
	 */
	protected void addColumnHeadings(int startRow, int cols, SelectionTable jtable, BaseFont baseFont, Table table)
			throws BadElementException {
		for (int col = 0; col < cols; col++) {
			if (!hideColumns.contains(new Integer(col))) {
				String value = jtable.getColumnModel().getColumn(col).getHeaderValue().toString();
				addColumnHeading(startRow, cols, jtable, baseFont, table, col, 1, value);
			}

		}
		if (clipboardContents != null && pageCounter == 0) {
			clipboardContents.append("\n");
			clipboardContents.append("\n");
		}
	}

	/**
	 * Builds one heading cell spanning colSpan columns. It takes its right alignment from the
	 * renderer of data row 0 in the same column.
	 */
	private void addColumnHeading(int startRow, int cols, SelectionTable jtable, BaseFont baseFont, Table table,
			int col, int colSpan, String value) throws BadElementException {
		Chunk chunk = new Chunk(value, new Font(baseFont, (isVersion2UI() ? 6f : 8f), Font.BOLD, Color.DARK_GRAY));
		Phrase phrase = new Phrase(chunk);
		Cell cell = new Cell(phrase);
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setVerticalAlignment(com.lowagie.text.Element.ALIGN_TOP);
		cell.setLeading(0.8f * 10);
		if (colSpan > 0)
			cell.setColspan(colSpan);

		// Reading data row 0 means the table needs at least one data row for headings; callers
		// catch the resulting failure.
		TableCellRenderer cellRend = jtable.getCellRenderer(0, col);
		Component comp = cellRend.getTableCellRendererComponent(jtable, jtable.getValueAt(0, col), false, false, 0, col);

		if (comp instanceof DefaultTableCellRenderer) {
			DefaultTableCellRenderer dtcr = (DefaultTableCellRenderer) comp;
			if (dtcr.getHorizontalAlignment() == DefaultTableCellRenderer.RIGHT) {
				cell.setHorizontalAlignment(Rectangle.ALIGN_RIGHT);
			}
		}
		cell.setBackgroundColor(UIConstants.HIGHLIGHT_BACKGROUND_REPORT_HEADER);

		// Row 0 headings are appended in order; later rows are placed at the visible PDF position
		// of the column.
		if (startRow == 0)
			table.addCell(cell);
		else
			table.addCell(cell, startRow, getPdfColumnPosition(col));
		if (clipboardContents != null && pageCounter == 0) {
			clipboardContents.append(value);
			if (col < cols - 1)
				clipboardContents.append("\t");
		}

	}

	/**
	 * Writes the extra heading row from additionalColumnHeaders, leaving columns without an entry
	 * blank and skipping columns covered by a span.
	 */
	protected void addAdditionalColumnHeadings(int startRow, int cols, SelectionTable jtable, BaseFont baseFont,
			Table table) throws BadElementException {
		if (additionalColumnHeaders == null || additionalColumnHeaders.size() == 0)
			return;
		for (int col = 0; col < cols; col++) {
			if (!hideColumns.contains(new Integer(col))) {
				String value = "";
				int span = 1;
				// Entries are keyed by one-based column; a span that is not a number falls back to
				// 1.
				if (additionalColumnHeaders.containsKey(col + 1)) {
					ArrayList<Object> attribs = additionalColumnHeaders.get(col + 1);
					try {
						span = Integer.parseInt("" + attribs.get(0));
					} catch (Exception eer) {
						span = 1;
					}
					value = "" + attribs.get(1);
				}
				Chunk chunk = new Chunk(value, new Font(baseFont, (isVersion2UI() ? 6f : 8f), Font.BOLD,
								UIConstants.HIGHLIGHT_END_OF_REPORT));
				Phrase phrase = new Phrase(chunk);
				Cell cell = new Cell(phrase);
				cell.setBorder(Rectangle.NO_BORDER);
				cell.setColspan(span);
				if (isVersion2UI()) {
					cell.setVerticalAlignment(com.lowagie.text.Element.ALIGN_BOTTOM);
					cell.setLeading(0.8f * 10);
				} else {
					cell.setVerticalAlignment(com.lowagie.text.Element.ALIGN_TOP);
					cell.setLeading(0.8f * 10);
				}
				cell.setHorizontalAlignment(Rectangle.ALIGN_CENTER);
				// Non-empty group headings get a 2pt open-bottom frame in the header colour so
				// they visually bracket the columns they span.
				if (!value.equals("")) {
					cell.setBorder(Rectangle.TOP | Rectangle.LEFT | Rectangle.RIGHT);
					cell.setBorderColor(UIConstants.HIGHLIGHT_BACKGROUND_REPORT_HEADER);
					cell.setBorderWidth(2f);
				}

				// Placed explicitly at startRow because column headings share this table and go
				// into the next row.
				table.addCell(cell, startRow, getPdfColumnPosition(col));
				if (clipboardContents != null && pageCounter == 0) {
					clipboardContents.append(value);
					if (col < cols - 1)
						clipboardContents.append("\t");
				}
				// The span skips the following model columns; a span crossing a hidden column
				// therefore skips that column too.
				if (span > 1)
					col = col + span - 1;
			}
		}

		if (clipboardContents != null && pageCounter == 0) {
			clipboardContents.append("\n");
			clipboardContents.append("\n");
		}
	}

	/**
	 * Converts a model column to its PDF column by counting the visible columns before it: with
	 * column 1 hidden, column 3 maps to position 2.
	 */
	private int getPdfColumnPosition(int col) {
		int position = 0;
		for (int i = 0; i < col; i++)
			if (!hideColumns.contains(new Integer(i)))
				position++;
		return position;
	}

	public ArrayList getSuppressRepeatingValues() {
		return suppressRepeatingValue;
	}

	/**
	 * Takes a zero-based model column; duplicates are harmless because the list is only checked
	 * with contains.
	 */
	public void setSuppressRepeatingValueForCol(int col) {
		this.suppressRepeatingValue.add(new Integer(col));
	}

	/**
	 * Returns the live buffer of the last report written with clipboard copying, or null if
	 * copying was never enabled.
	 */
	public StringBuffer getClipboardContents() {
		return clipboardContents;
	}

	public boolean isAllowWrapping() {
		return allowWrapping;
	}

	public void setAllowWrapping(boolean allowWrapping) {
		this.allowWrapping = allowWrapping;
	}

	public boolean isForceShowFooterOnValueChange() {
		return forceShowFooterOnValueChange;
	}

	public void setForceShowFooterOnValueChange(boolean forceShowFooterOnValueChange) {
		this.forceShowFooterOnValueChange = forceShowFooterOnValueChange;
	}

	public SelectionTable[] getAdditionalTables() {
		return additionalTables;
	}

	public void setAdditionalTables(SelectionTable[] additionalTables) {
		this.additionalTables = additionalTables;
	}

	public float[][] getAdditionalOverrideColWidthPercs() {
		return additionalOverrideColWidthPercs;
	}

	public void setAdditionalOverrideColWidthPercs(float[][] additionalOverrideColWidthPercs) {
		this.additionalOverrideColWidthPercs = additionalOverrideColWidthPercs;
	}

	public String[][] getAdditionalReportHeadings() {
		return additionalReportHeadings;
	}

	public void setAdditionalReportHeadings(String[][] additionalReportHeadings) {
		this.additionalReportHeadings = additionalReportHeadings;
	}

	public int[][] getAdditionalHideCols() {
		return additionalHideCols;
	}

	public void setAdditionalHideCols(int[][] additionalHideCols) {
		this.additionalHideCols = additionalHideCols;
	}

	public boolean isShowColumnHeadings() {
		return showColumnHeadings;
	}

	public void setShowColumnHeadings(boolean showColumnHeadings) {
		this.showColumnHeadings = showColumnHeadings;
	}

	public Integer[] getForceGroupByOnValueChangeForCols() {
		return forceGroupByOnValueChangeForCols;
	}

	/**
	 * Expects one-based column numbers; a group with no totals label position gets totals rows
	 * without a label.
	 */
	public void setForceGroupByOnValueChangeForCols(Integer[] forceGroupByOnValueChangeForCols) {
		this.forceGroupByOnValueChangeForCols = forceGroupByOnValueChangeForCols;
	}

	public HashMap<Integer, Integer> getForceGroupByColSpans() {
		return forceGroupByColSpans;
	}

	/**
	 * Maps one-based group-by column to the number of PDF columns the "Totals for" label spans.
	 */
	public void setForceGroupByColSpans(HashMap<Integer, Integer> forceGroupByColSpans) {
		this.forceGroupByColSpans = forceGroupByColSpans;
	}

	public HashMap<Integer, Integer> getForceGroupByColPositions() {
		return forceGroupByColPositions;
	}

	/**
	 * Maps one-based group-by column to the one-based column of its totals label; every key also
	 * draws a left guide border on that column.
	 */
	public void setForceGroupByColPositions(HashMap<Integer, Integer> forceGroupByColPositions) {
		this.forceGroupByColPositions = forceGroupByColPositions;
	}

	public boolean isVersion2UI() {
		return version2UI;
	}

	public void setVersion2UI(boolean version2ui) {
		this.version2UI = version2ui;
	}

	public Hashtable<Integer, ArrayList<Object>> getAdditionalColumnHeaders() {
		return additionalColumnHeaders;
	}

	/**
	 * Keys are one-based columns and values are [span, text] lists; an empty table or null
	 * disables the extra heading row.
	 */
	public void setAdditionalColumnHeaders(Hashtable<Integer, ArrayList<Object>> additionalColumnHeaders) {
		this.additionalColumnHeaders = additionalColumnHeaders;
	}

	public ArrayList<Integer> getTotalRowUseAverageForCols() {
		return totalRowUseAverageForCols;
	}

	/**
	 * Takes zero-based columns; a null list is only safe when no group-by columns are set, because
	 * the totals step reads it.
	 */
	public void setTotalRowUseAverageForCols(ArrayList<Integer> totalRowUseAverageForCols) {
		this.totalRowUseAverageForCols = totalRowUseAverageForCols;
	}

}
