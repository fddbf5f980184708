package co.obvanex.model.utils;

import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.utils.PersistenceCalendar;

import com.lowagie.text.Cell;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Image;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.BaseFont;

import java.awt.Color;
import java.io.IOException;
import java.text.SimpleDateFormat;

import javax.swing.JTable;

/**
 * <p>A subclass of PDFWriter that generates a PDF from a JTable.</p>
 *
 * This subclass prints a "form" at the top of the resulting PDF that contains 
 * the values of the table columns from the first column up to 
 * column (lastFormColumn - 1), each shown beside its column header. 
 * Only the remaining columns are printed in the table itself.
 * </p>
 *
 */
public class PDFWriterFormThenTable extends PDFWriter {

	PersistenceManager pm;

	String headerTitle = "[Unnamed Report]";
	String headerTextLine = null;

	/**
	 * Columns with an index below this value form the header form, and the rest form the table.
	 */
	int lastFormColumn = 0; 

	public PDFWriterFormThenTable(PersistenceManager pm, Rectangle pageSize, int rowsPerPage, float heightPadding) {
		super(pageSize, rowsPerPage, heightPadding);
		this.pm  = pm;
	}

	public PDFWriterFormThenTable(PersistenceManager pm, Rectangle pageSize, int rowsPerPage, float heightPadding, int[] hideColumns, float tableWidth, int forceNewPageOnValueChangeForCol) {
		super(pageSize, rowsPerPage, heightPadding, hideColumns, forceNewPageOnValueChangeForCol);
		this.pm  = pm;
		this.tableWidth = tableWidth;
	}

	/**
	 * This, set-able header title can be anything, like:
	 *	<UL>
	 *	<li> "Sales Analysis by Region for ..." 
	 *	<li> "Sales Analysis by Area for ..." 
	 *	<li> "Sales Analysis"
	 *	</UL> 
	 *
	 * @param headerTitle
	 */
	public void setHeaderTitle (String headerTitle) {
		this.headerTitle = headerTitle;
	}
	
	public String getHeaderTitle () { 
		return headerTitle;
	}
	
	/**
	 * @param headerTextLine
	 */
	public void setHeaderTextLine (String headerTextLine) {
		this.headerTextLine = headerTextLine;
	}
	

	/**
	 * Prints a header holding the title and a form of the current row's values 
	 * for the columns before lastFormColumn, each beside its column header, 
	 * split over two column pairs. Also sets a footer with the date, time and page number.
	 */
	@Override
	public void writeReportHeader(String[] reportHeading,
			Document document,
			boolean copyContentsToClipboard,
			JTable jtable,
			int currentRow) 
	throws DocumentException, IOException, Exception
	{

		BaseFont baseFont = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, false);

		// While the buffer is non-null, buildCell appends the text of every cell it builds.
		if (copyContentsToClipboard) {
			clipboardContents = new StringBuffer();
		}

		/*
		 * create a header table object
		 */
		int border        = Rectangle.NO_BORDER;
		int halign        = Cell.ALIGN_LEFT;
		int valign        = Cell.ALIGN_TOP;
		float leading         = 8;
		int fontStyle     = Font.NORMAL;
		int fontSize      = 8;
		// Integer division: with six form fields this is 3, so fields 0 to 2 fill rows 4 to 6 in
		// columns 0 and 1, and fields 3 to 5 fill the same rows in columns 2 and 3.
		final int HALF_WAY_FORM_COLUMN = (getLastFormColumn() + 1) / 2;
		final int topRowGap = 4; 

		// Four columns make two label/value pairs, and the first topRowGap rows are kept free for
		// the title.
		Table headerTable = new Table(4, HALF_WAY_FORM_COLUMN + topRowGap);
		headerTable.setWidth(85);
		headerTable.setBorder (0);
		headerTable.setPadding(1);
		headerTable.setSpacing(1);
		headerTable.setAutoFillEmptyCells(true);
		headerTable.setDefaultCellBorder(0);
		headerTable.setDefaultLayout(buildCell("", border, leading, valign, halign, fontSize, fontStyle, Color.BLACK));
		// Form rows start below the gap, so they never overlap the title placed at row 2.
		int rowCounter = topRowGap;
		int column = 0;
		
		for (int dataColumn = 0; dataColumn < getLastFormColumn(); dataColumn++) {
			Object objValue = jtable.getValueAt(currentRow, dataColumn);
			String strValue = ""; 
			if (objValue != null) { strValue = "" + objValue; } 
			Cell theCell = buildCell(strValue, border, leading, valign, halign, fontSize, fontStyle, Color.BLACK);

			String value = jtable.getColumnModel().getColumn(dataColumn).getHeaderValue().toString();

			Chunk chunk = new Chunk(value, new Font(baseFont, 8, Font.BOLD, Color.GRAY));
			Cell theHdrCell = new Cell(new Phrase(chunk));
			theHdrCell.setBorder(0);
			theHdrCell.setVerticalAlignment(Cell.ALIGN_TOP);
			theHdrCell.setLeading(8);

			headerTable.addCell(theHdrCell, rowCounter, column);
			headerTable.addCell(theCell, rowCounter, column + 1);
			rowCounter++;
			// Once the first half of the fields is placed, move to the next label/value pair and
			// restart at the top form row.
			if (rowCounter >= HALF_WAY_FORM_COLUMN + topRowGap) {
				column = column + 2;
				rowCounter = topRowGap;
			}
		}

		// The title spans all four columns at row 2, inside the gap above the form.
		if (headerTitle != null) {
			Cell cell = buildCell(headerTitle, border, leading, Cell.ALIGN_BOTTOM, 0, 14, fontStyle, Color.BLACK);
			cell.setColspan(4);
			cell.setLeading(12);
			headerTable.addCell(cell, 2, 0);
		}

		/*
		 * add header table in the document header
		 */
		Phrase headerPhrase = new Phrase();
		headerPhrase.add (headerTable);

		// The false argument leaves the page number out of the header.
		HeaderFooter header = new HeaderFooter( headerPhrase, false);
		header.setAlignment(Rectangle.ALIGN_CENTER);
		header.setBorder (0);
		header.setBorderWidth(0);

		document.setHeader(header);

		/**
		 * Now add a footer table
		 */
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		// The date and time are read once, when the header is built, as day/month/year and 24-hour
		// time.
		Chunk footerChunk1 = new Chunk (sdf.format(new PersistenceCalendar().getTime()) + "      Page ", new Font(baseFont, 8, Font.NORMAL, Color.BLACK));

		// The page number goes between "Page " and the trailing space of the footer.
		HeaderFooter footer = new HeaderFooter(new Phrase (footerChunk1), new Phrase(" "));
		footer.setAlignment(Rectangle.ALIGN_RIGHT);
		footer.setBorder (0);
		document.setFooter(footer);
	}


	protected boolean isEmptyString(String s) { 
		// Concatenating null gives "null", so null, "" and the literal text "null" all count as
		// empty.
		if ((""+s).equals("") || (""+s).equals("null")) { return true; } else { return false; } 
	}

	protected Cell buildCell (String value, int border, float leading, int valign, int halign, int fontSize, int style, Color colour)
	throws DocumentException, IOException
	{
		return buildCell(value, border, leading, valign, halign, fontSize, style, colour, 1);
	}
	
	protected Cell buildCell (String value, int border, float leading, int valign, int halign, int fontSize, int style, Color colour, int colSpan)
	throws DocumentException, IOException
	{
		BaseFont baseFont = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, false);
		Chunk chunk = new Chunk (value, new Font(baseFont, fontSize, style, colour));
		Cell cell = new Cell (new Phrase(chunk));
		cell.setBorder  (border);
		cell.setLeading (leading);
		cell.setVerticalAlignment(valign);
		cell.setHorizontalAlignment (halign);
		// A span of 1 or less leaves the cell's default span.
		if (colSpan > 1) {
			cell.setColspan(colSpan);
		}
		if (clipboardContents != null) {
			// Each cell adds its text, then a tab and a newline, so each value lands on its own
			// line.
			clipboardContents.append(value);
			clipboardContents.append("\t\n");
		}
		return cell;
	}

	private Cell buildCell (Image value, int border, float leading, int valign, int halign, int fontSize, int style, Color colour)
	throws DocumentException, IOException
	{
		BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, false);
		Chunk chunk = new Chunk (value, 0, 0);
		Cell cell = new Cell (new Phrase(chunk));
		cell.setBorder  (border);
		cell.setLeading (leading);
		cell.setVerticalAlignment(valign);
		cell.setHorizontalAlignment (halign);
		if (clipboardContents != null) {
			clipboardContents.append(value);
			clipboardContents.append("\t\n");
		}
		return cell;
	}


	/**
	 * Columns before lastFormColumn are shown in the header form, so only the
	 * remaining columns are added to the table.
	 */
	@Override
	protected void addTheCell (Table table, Cell cell, int col) throws Exception {
		// Columns before lastFormColumn are already shown in the header form, so they are skipped
		// here. With the default 0, every column goes into the table.
		if (col >= getLastFormColumn()) {
			cell.setBorder(0);
			cell.setVerticalAlignment(Cell.ALIGN_TOP);
			cell.setNoWrap(false);
			// Lets long values wrap over many lines instead of being cut to one.
			cell.setMaxLines(150);
			applyFurtherFormatting(col, cell, false);
			cell.setBorderWidth(0);
			cell.setLeading(9);
			cell.setBorder(Rectangle.NO_BORDER);
			super.addTheCell(table, cell, col);
		}
	}
	
	public int getLastFormColumn() {
		return lastFormColumn;
	}

	public void setLastFormColumn(int lastFormColumn) {
		this.lastFormColumn = lastFormColumn;
	}
}
