/*
 * Builds the letter-head page header, the page footer and the closing "special instructions" box
 * for a PDF report whose table body is written by the PDFWriter base class, using the iText
 * (com.lowagie) Table API. writeReportHeader takes the vendor name and first address from the
 * PersistenceManager for the left column, and columns 0–6 of one JTable row for the right column
 * and account reference. It installs the result as the document's header, with a timestamped
 * page-number footer. Every cell passes through buildCell, which also copies its text into
 * clipboardContents when writeReportHeader was asked to create that buffer. The setters for
 * headerTitle and instructionNotes must run before writeFootnote to affect the box and the choice
 * of signature lines.
 */
package co.obvanex.model.utils;

import co.obvanex.model.TillPanelModelInterface;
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
import java.util.Hashtable;

import javax.swing.JTable;

public class PDFWriterLetterHead extends PDFWriter {

	/**
	 * Source of the vendor and address rows read in writeReportHeader.
	 */
	PersistenceManager pm;
	
	/**
	 * Printed as " label:" on the top line of the footnote box.
	 */
	String footNoteBoxLabel = "Special Instructions";
	/**
	 * Printed centred in the header, and also read by writeFootnote to decide whether signature
	 * lines are added.
	 */
	String headerTitle = "ORDER";
	String headerTextLine = null; // a line of text to display at the foot of the header block
	
	public static String DOCUMENT_HEADER_IMAGE = "documentheader.jpg";
	public static String DOCUMENT_HEADER_COMPANYNAME = null;
	
	/**
	 * Printed after five spaces of indent inside the footnote box; the single-space default keeps
	 * that line non-empty.
	 */
	String instructionNotes = " ";

	public PDFWriterLetterHead(PersistenceManager pm,Rectangle pageSize, int rowsPerPage, float padding) {
		super(pageSize, rowsPerPage, padding);
		this.pm = pm;
	}
	
	public PDFWriterLetterHead(PersistenceManager pm,Rectangle pageSize, int rowsPerPage, 
			float padding, int[] hideColumns, float tableWidth, int forceNewPageOnValueChangeForCol) {
		super(pageSize, rowsPerPage, padding, hideColumns, forceNewPageOnValueChangeForCol);
		this.pm = pm;
		// tableWidth is inherited and is set after super, so the base constructor does not see
		// this value.
		this.tableWidth = tableWidth;
	}

	public void setFootNoteBoxLabel(String footNoteBoxLabel) {
		this.footNoteBoxLabel = footNoteBoxLabel;
	}
	
	public void setHeaderTitle(String headerTitle) {
		this.headerTitle = headerTitle;
	}
	
	public String getHeaderTitle() {
		return headerTitle;
	}
	
	public void setHeaderTextLine(String headerTextLine) {
		this.headerTextLine = headerTextLine;
	}
	
	public void setInstructionNotes(String instructionNotes) {
		this.instructionNotes = instructionNotes;
	}
	
	public String getInstructionNotes() {
		return instructionNotes;
	}
	
	/**
	 * Writes a stylised page header and footer to the document.
	 * <p>
	 * The left column holds the vendor name and address, the right column holds
	 * the first six values of the given table row, followed by a block with the
	 * account reference (seventh value) and the current date, the header title
	 * and an optional text line.
	 * 
	 * @param reportHeading not used
	 * @param jtable table supplying the values for the right hand column
	 * @param iRow the row from which data will be grabbed
	 * @throws DocumentException
	 * @throws IOException
	 * @throws Exception
	 */
	@Override
	public void writeReportHeader(String[] reportHeading,
			Document document, boolean copyContentsToClipboard, JTable jtable, int iRow)
			throws DocumentException, IOException, Exception {
		BaseFont standardFont = BaseFont.createFont("Helvetica", "Cp1252", false);
		
		// A fresh buffer per header means buildCell appends only this header's cell texts.
		if (copyContentsToClipboard) {
			clipboardContents = new StringBuffer();
		}
		
		int border = 0;
		float leading = 8;
		int font = Font.NORMAL;
		int fontSize = 10;
		Cell cell;
		
		int halign = Cell.ALIGN_LEFT;
	    int valign = Cell.ALIGN_TOP;
		
	    // Cells are placed at explicit (row, column) positions; both text columns start at row 6,
	    // and autoFillEmptyCells pads the positions left unused.
	    Table headerTable = new Table(3, 14); 
		headerTable.setBorder(0);
		headerTable.setPadding(1f);
		headerTable.setSpacing(1f);
		headerTable.setWidth(80f);
		headerTable.setAutoFillEmptyCells(true);
		headerTable.setDefaultCellBorder(0);
		headerTable.setDefaultLayout(buildCell("", border, leading, valign, halign,8,font,Color.BLACK));
		
		// Row and address 1 are read; map keys are the table alias plus a dot plus the column,
		// e.g. alias "v" gives "v.vendor_description".
		Hashtable vendorRow = pm.getVendor().getRow(1);

		String vendorNickName = pm.getVendor().getAlias()+".";
		
		Hashtable addressRow = pm.getVendor().getVendorAddress(1);
		String addressNickName = pm.getAddress().getAlias()+".";
		if (addressRow == null) {
			addressRow = new Hashtable();
			addressRow.put(addressNickName + "address_line1", "");
		}
		
		// rowCount advances only when a line is added, so address lines pack with no gaps: without
		// address_line2 and address_line3, county lands on row 8.
		int rowCount = 6, columnCount = 0;
		headerTable.addCell(buildCell("" +
				vendorRow.get(vendorNickName+"vendor_description")
				,border, leading, valign, halign,fontSize,Font.BOLDITALIC, Color.BLACK), rowCount++, columnCount);
		headerTable.addCell(buildCell("" +
				addressRow.get(addressNickName+"address_line1") ,border, leading, 
				valign, halign,fontSize,font, Color.BLACK), rowCount++, columnCount);
		
		if (!isEmptyString(""+addressRow.get(addressNickName+"address_line2"))){
			headerTable.addCell(buildCell("" +
				addressRow.get(addressNickName+"address_line2") ,border, leading, 
				valign, halign,fontSize,font, Color.BLACK), rowCount++, columnCount);
		}
		
		if (!isEmptyString(""+addressRow.get(addressNickName+"address_line3"))){
			headerTable.addCell(buildCell("" +
				addressRow.get(addressNickName+"address_line3") ,border, leading, 
				valign, halign,fontSize,font, Color.BLACK), rowCount++, columnCount);
		}
		
		if (!isEmptyString(""+addressRow.get(addressNickName+"county"))){
			headerTable.addCell(buildCell("" +
				addressRow.get(addressNickName+"county") ,border, leading, 
				valign, halign,fontSize,font, Color.BLACK), rowCount++, columnCount);
		}
		
		if (!isEmptyString(""+addressRow.get(addressNickName+"post_code"))){
			headerTable.addCell(buildCell("" +
				addressRow.get(addressNickName+"post_code") ,border, leading, 
				valign, halign,fontSize,font, Color.BLACK), rowCount++, columnCount);
		}
		
		if (!isEmptyString(""+addressRow.get(addressNickName+"telephone"))){
			headerTable.addCell(buildCell("Tel: "+
					addressRow.get(addressNickName+"telephone") ,border, leading, 
					valign, halign,fontSize,font, Color.BLACK), rowCount++, columnCount);
		}
		
		// Second Column
		fontSize = 10;
		border = Cell.NO_BORDER;
		leading = 8;
		font = Font.NORMAL;
		halign = 0;
		rowCount = 6;
		columnCount = 2;
		
		// Column 0 is always printed; columns 1–5 are added only when non-empty, packing upward
		// the same way as the address.
		headerTable.addCell(buildCell(""+ jtable.getValueAt(iRow,0),border, leading, 
				valign, halign,fontSize,font, Color.BLACK), rowCount++, columnCount);
		
		if (!isEmptyString(""+jtable.getValueAt(iRow,1)))
			headerTable.addCell(buildCell(""+jtable.getValueAt(iRow,1),border, leading, 
					valign, halign,fontSize,font, Color.BLACK), rowCount++, columnCount);
		if (!isEmptyString(""+jtable.getValueAt(iRow,2)))
			headerTable.addCell(buildCell(""+jtable.getValueAt(iRow,2),border, leading, 
					valign, halign,fontSize,font, Color.BLACK), rowCount++, columnCount);
		if (!isEmptyString(""+jtable.getValueAt(iRow,3)))
			headerTable.addCell(buildCell(""+jtable.getValueAt(iRow,3),border, leading, 
					valign, halign,fontSize,font, Color.BLACK), rowCount++, columnCount);
		if (!isEmptyString(""+jtable.getValueAt(iRow,4)))
			headerTable.addCell(buildCell(""+jtable.getValueAt(iRow,4),border, leading, 
					valign, halign,fontSize,font, Color.BLACK), rowCount++, columnCount);
		if (!isEmptyString(""+jtable.getValueAt(iRow,5)))
			headerTable.addCell(buildCell(""+jtable.getValueAt(iRow,5),border, leading, 
					valign, halign,fontSize,font, Color.BLACK), rowCount++, columnCount);
		
		// Day without a leading zero, abbreviated month name, four-digit year.
		SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy");

		
		String accountRef = "";
		// The null check keeps "null" out of the header; a missing reference prints as an empty
		// cell.
		if (jtable.getValueAt(iRow,6) != null){
			accountRef = ""+jtable.getValueAt(iRow,6);
		}
		
		// account reference and date block
		Table innerTable = new Table(2, 2);
		// Two-column label/value block, split 40:60, holding the account reference and today's
		// date.
		innerTable.setBorder(0);
		innerTable.setWidths(new float[]{40,60});
		innerTable.addCell(buildCell("Account Ref:",border, leading, 
				valign, halign,8,font, Color.BLACK), 0, 0);
		innerTable.addCell(buildCell(""+accountRef, border, leading,
				valign, halign,8,font, Color.BLACK), 0, 1);
		innerTable.addCell(buildCell("Date:", border, leading, 
				valign, halign,8,font, Color.BLACK), 1, 0);
		innerTable.addCell(buildCell(""+sdf.format((new PersistenceCalendar().getTime())), border, leading, 
				valign, halign,8,font, Color.BLACK) , 1, 1);	
	    
		// Sits in row 14, column 0, beside the title placed in column 1 of the same row.
		headerTable.insertTable(innerTable, 14, 0);
		
	    headerTable.addCell(buildCell(headerTitle, border, leading, 
			Cell.ALIGN_BOTTOM, Cell.ALIGN_CENTER, 14 ,font, Color.BLACK), 14, 1);
	   
	    
	    // The optional line spans all three columns at row 17, with leading raised to 12 so its
	    // text is not cramped.
	    if (headerTextLine != null) {
	    	cell = buildCell(headerTextLine, border, leading, 
					Cell.ALIGN_BOTTOM, Cell.ALIGN_LEFT, 10 ,font, Color.BLACK);
	    	cell.setColspan(3);
	    	cell.setLeading(12);
	    	headerTable.addCell(cell, 17,0);
	    }
		
		// HeaderFooter accepts only a Phrase, so the table is wrapped in one; false turns off the
		// automatic page number.
		Phrase p = new Phrase();
		p.add(headerTable);
		HeaderFooter header = new HeaderFooter(p, false);
		header.setAlignment(Cell.ALIGN_CENTER);
		header.setBorder(0);
		header.setBorderWidth(0);
		document.setHeader(header);
		
		//write footer to every page
		sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		Chunk c = new Chunk(sdf.format(
				(new PersistenceCalendar().getTime())) + "      Page ", new Font(standardFont, 8, Font.NORMAL, Color.BLACK));
		// The two-phrase constructor numbers pages, rendering the timestamp, "Page ", the page
		// number, then " ".
		HeaderFooter footer  = new HeaderFooter(new Phrase(c), new Phrase(" "));
		footer.setAlignment(Cell.ALIGN_RIGHT);
		footer.setBorder(0);
		document.setFooter(footer);
	}

	
	
	/**
	 * True for "" and for the literal "null"; callers build strings with ""+value, so a null cell
	 * or map value arrives as "null" and is treated as empty.
	 */
	protected boolean isEmptyString(String t) {

		if(new StringBuilder().append(t).toString().equals("") || 
				new StringBuilder().append(t).toString().equals("null")) return true;
		return false;
	}
	
	/**
	 * Single-column variant; delegates with a span of 1.
	 */
	protected Cell buildCell(String value, int border, float leading, int align, 
			int horizontal, int fontSize, int fontType, Color fontColor)
		throws DocumentException, IOException {
		return buildCell(value, border, leading, align, horizontal, fontSize, fontType,fontColor,1);
	}
	protected Cell buildCell(String value, int border, float leading, int align, 
			int horizontal, int fontSize, int fontType, Color fontColor, int span) 
		throws	 DocumentException, IOException {
		BaseFont standardFont = BaseFont.createFont("Helvetica", "Cp1252", false);
		Chunk c =  new Chunk (value, new Font(standardFont, fontSize, fontType, fontColor));;
		Cell cell = new Cell(new Phrase(c));
		cell.setBorder(border);
		cell.setLeading(leading);
		cell.setVerticalAlignment(align);
		cell.setHorizontalAlignment(horizontal);
		// Colspan is changed only for spans above 1; the cell's own default covers 1.
		if (span > 1)cell.setColspan(span);
		// Each cell text is followed by a tab and a newline, so the buffer holds one value per
		// line in the order cells were built.
		if (clipboardContents != null) {
			clipboardContents.append(value);
			clipboardContents.append("\t\n");
		}

		return cell;
	}
	
	
	private Cell buildCell(Image value, int border, float leading, int align, int horizontal, 
			int fontSize, int fontType, java.awt.Color fontColor) 
		throws	 DocumentException, IOException {
		BaseFont standardFont = BaseFont.createFont("Helvetica", "Cp1252", false);
		// The image is wrapped in a chunk with zero x and y offsets so it sits at the cell's text
		// position.
		Chunk c =  new Chunk (value, 0, 0);
		Cell cell = new Cell(new Phrase(c));
		cell.setBorder(border);
		cell.setLeading(leading);
		cell.setVerticalAlignment(align);
		cell.setHorizontalAlignment(horizontal);
		if (clipboardContents != null) {
			clipboardContents.append(value);
			clipboardContents.append("\t\n");
		}

		return cell;
	}
	
	
	/**
	 * Write out footnote
	 * 
	 * @throws DocumentException
	 */
	@Override
	public void writeFootnote(Document document) throws DocumentException {
		// Two columns: two spacer rows, a four-row box whose border flags draw a closed rectangle
		// (top and sides, sides, sides, bottom and sides), a spacer row, then the optional
		// signature row.
		Table footNoteTable = new Table(2,8);
		footNoteTable.setBorder(0);
		footNoteTable.setDefaultCellBorder(0);
		
		// A placeholder cell; the same instance is added four times to fill two full rows.
		Cell cell = new Cell(true); //spacer cell
		footNoteTable.addCell(cell);
		footNoteTable.addCell(cell);
		footNoteTable.addCell(cell);
		footNoteTable.addCell(cell);
		
		cell = new Cell(" " +footNoteBoxLabel + ":");
		cell.setBorder(Cell.TOP | Cell.LEFT | Cell.RIGHT);
		cell.setColspan(2);
		cell.setHorizontalAlignment(Cell.ALIGN_LEFT);
		footNoteTable.addCell(cell);
		
		cell =  new Cell("     " + instructionNotes);
		cell.setBorder(Cell.LEFT | Cell.RIGHT);
		cell.setColspan(2);
		cell.setHorizontalAlignment(Cell.ALIGN_LEFT);
		footNoteTable.addCell(cell);
		
		cell =  new Cell(" ");
		cell.setBorder(Cell.LEFT | Cell.RIGHT);
		cell.setColspan(2);
		cell.setHorizontalAlignment(Cell.ALIGN_LEFT);
		footNoteTable.addCell(cell);
		
		cell =  new Cell(" ");
		cell.setBorder(Cell.BOTTOM | Cell.LEFT | Cell.RIGHT);
		cell.setColspan(2);
		cell.setHorizontalAlignment(Cell.ALIGN_LEFT);
		footNoteTable.addCell(cell);
		
		cell = new Cell(true); //spacer cell
		footNoteTable.addCell(cell);
		footNoteTable.addCell(cell);
		
		// indexOf(...) == 0 means the title starts with that text; such titles omit signatures
		// unless sellingMode is PurchaseOrder or StockTransfer, while any other title, e.g.
		// "INVOICE", always gets them.
		if ((headerTitle.indexOf("DELIVERY NOTE")== 0 
				|| headerTitle.indexOf("ORDER")== 0) 
				&& sellingMode != TillPanelModelInterface.TransactionSellingMode.PurchaseOrder
				&& sellingMode != TillPanelModelInterface.TransactionSellingMode.StockTransfer){
			
			// no signature lines for these documents
			
		} else {
		
			// Each signature cell takes one column, so signed and dated share a row, left and
			// right aligned.
			cell = new Cell("Signed: ______________________");
			cell.setColspan(1);
			cell.setHorizontalAlignment(Cell.ALIGN_LEFT);
			footNoteTable.addCell(cell);
			
			cell = new Cell("Dated: ________________________");
			cell.setColspan(1);
			cell.setHorizontalAlignment(Cell.ALIGN_RIGHT);
			footNoteTable.addCell(cell);
		}	
		// Asks iText to keep the whole table on one page instead of splitting the box across a
		// page break.
		footNoteTable.setTableFitsPage(true);
		document.add(footNoteTable);
	}
	
}
