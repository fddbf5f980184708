/*
 * Builds letterhead PDF pages for orders and stock transfers with iText: a page header table, a
 * timestamped page-numbered footer, column headings for the data table, and a Code 128 barcode
 * stamp. Names and addresses come from the PersistenceManager, chosen by sellingMode and the
 * static transaction_id. Reference fields come from the current row of the JTable. transaction_id
 * must hold the wanted transaction before writeReportHeader runs, because each address lookup
 * reads it. writeReportHeader also starts the clipboard buffer that addColumnHeadings then fills
 * on the first page only.
 */
package co.obvanex.model.utils;

import co.obvanex.model.TillPanelModelInterface;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.utils.PersistenceCalendar;
import co.obvanex.ui.UIConstants;
import co.obvanex.ui.datanavigation.SelectionTable;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Cell;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Image;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.Barcode128;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;

import java.awt.Color;
import java.awt.Component;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Hashtable;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class PDFWriterLetterHeadOrder extends PDFWriterLetterHead {

	/**
	 * Static, so every instance shares one value. It starts at 0, and writeReportHeader passes it
	 * to each delivery or billing address lookup, so callers set it before writing a header.
	 */
	public static int transaction_id = 0;
	
	public PDFWriterLetterHeadOrder(PersistenceManager pm, Rectangle pageSize, int rowsPerPage, float footerPadding) {
		super(pm, pageSize, rowsPerPage, footerPadding);
	}

	/**
	 * Passes the hidden columns, table width limit and new-page-on-change column straight to the
	 * superclass, which keeps them, e.g. hideColumns as read by addColumnHeadings.
	 */
	public PDFWriterLetterHeadOrder(PersistenceManager pm, Rectangle pageSize, int rowsPerPage, float footerPadding, int[] hideColumns, float maxTableWidth, int forceNewPageOnValueChangeForCol) {
		super(pm, pageSize, rowsPerPage, footerPadding, hideColumns, maxTableWidth, forceNewPageOnValueChangeForCol);
	}
	
	/**
	 * Only columns 15 and 17 get a light grey box border. Every other column keeps whatever the
	 * caller already gave the cell.
	 */
	protected void applyFurtherFormatting(int col, Cell tableCell) {
		if (col == 15 || col == 17) {
			tableCell.setBorder(Rectangle.BOX);
			tableCell.setBorderColor(Color.LIGHT_GRAY);
		}
	}

	/**
	 * Each visible column heading becomes an 8pt italic black cell with the report header
	 * highlight. When startRow is 0 it is appended in flow order; otherwise it is placed at
	 * (startRow, col), using the JTable column index. On the first page the heading texts also go
	 * into the clipboard buffer.
	 */
	@Override
	protected void addColumnHeadings(int startRow, int cols, SelectionTable jtable, BaseFont baseFont, Table table) throws BadElementException {
		for (int col = 0; col < cols; col++) {
			// The Integer box is needed because hideColumns is searched by equals on boxed column
			// indexes.
			if (!hideColumns.contains(new Integer(col))) {
				String value = jtable.getColumnModel().getColumn(col).getHeaderValue().toString();
				Chunk chunk = new Chunk(value, new Font(baseFont, 8, Font.ITALIC, Color.BLACK));
				Cell tableCell = new Cell(new Phrase(chunk));
				tableCell.setBorder(Rectangle.NO_BORDER);
				tableCell.setVerticalAlignment(Element.ALIGN_TOP);
				tableCell.setLeading(8);

				// set text alignment as same as for data
				// BUT try to be clever and right align if the header is under
				// right align data
				TableCellRenderer cellRend = jtable.getCellRenderer(0, col);
				// The renderer is asked about row 0 of this column, so the heading is
				// right-aligned only when the first data row renders right-aligned. Any other
				// alignment leaves the default layout.
				Component comp = cellRend.getTableCellRendererComponent(jtable, jtable.getValueAt(0, col), false, false, 0, col);
				DefaultTableCellRenderer dtcr = (DefaultTableCellRenderer)comp;
				if (dtcr.getHorizontalAlignment() == DefaultTableCellRenderer.RIGHT)
					tableCell.setHorizontalAlignment(Element.ALIGN_RIGHT);

				// set column heading background highlight to selected colour
				tableCell.setBackgroundColor(UIConstants.HIGHLIGHT_BACKGROUND_REPORT_HEADER);
				// Row 0 means no explicit position is needed. Any other startRow places the
				// heading at a fixed row so it can sit below cells already in the table.
				if (startRow == 0)
					table.addCell(tableCell);
				else
					table.addCell(tableCell, startRow, col);
				// update clip board
				if (clipboardContents != null && pageCounter == 0) {
					// Headings are tab-separated so the buffer pastes as columns. No tab follows
					// the column at index cols - 1.
					clipboardContents.append(value);
					if (col < cols - 1)
						clipboardContents.append("\t");
				}
			}
		}
		// create line break for clip board
		if (clipboardContents != null && pageCounter == 0) {
			// The first newline ends the heading line and the second leaves a blank line before
			// the data rows.
			clipboardContents.append("\n");
			clipboardContents.append("\n");
		}
		
	}
	
	/**
	 * Lays out a 3-column header table. The left block (column 0) and the right block (column 2)
	 * both start at row 6, the reference table goes at row 14 column 0, the title at row 14 column
	 * 1, and an optional text line at row 17. The table becomes the page header, followed by a
	 * footer showing print time and page number. Passing copyContentsToClipboard replaces the
	 * clipboard buffer with an empty one.
	 */
	@Override
	public void writeReportHeader(String[] reportHeading, com.lowagie.text.Document document, boolean copyContentsToClipboard, JTable jtable, int currentRow) throws DocumentException, IOException, Exception {
		// Non-embedded Helvetica with the CP1252 encoding, used here only for the footer font.
		BaseFont baseFont = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);

		// NB use StringBuffer so can easily get both text and html to system
		// clip board
		if (copyContentsToClipboard)
			clipboardContents = new StringBuffer();
		// Shared style for the address and reference cells: no border, left and top aligned, 8pt
		// leading; address lines use size 10.
		final int border = Rectangle.NO_BORDER;
		final int halign = Element.ALIGN_LEFT;
		final int valign = Element.ALIGN_TOP;
		final float leading = 8f;
		final int fontStyle = Font.NORMAL;
		final int fontSize = 10;
		int rowCounter = 0;

		// ---------------------------------------
		// BUILD PAGE HEADER (JUST ONCE)
		// ---------------------------------------
		Table headerTable;
		// 3 columns and 14 rows to start with. Cells are later put at rows 14 and 17, past that
		// initial count.
		headerTable = new Table(3, 14);
		headerTable.setBorder(Rectangle.NO_BORDER);
		headerTable.setPadding(1);
		headerTable.setSpacing(1);
		headerTable.setWidth(80);
		// Gaps are filled with empty default cells, so rows 0 to 5 stay blank above both blocks,
		// and column 1 stays blank beside them.
		headerTable.setAutoFillEmptyCells(true);
		headerTable.setDefaultCellBorder(Rectangle.NO_BORDER);
		headerTable.setDefaultLayout(buildCell("", border, leading, valign, halign, 8, fontStyle, Color.BLACK));
		
		// The vendor row is row 1. Its keys are the table alias plus a dot, e.g. alias "v" gives
		// key "v.vendor_description".
		Hashtable vendorRow =  pm.getVendor().getRow(1);
		String aliasVendor = pm.getVendor().getAlias()+".";
		
		Hashtable addressRow = null;
		// Purchase-order modes show the delivery address of transaction_id; other modes show the
		// vendor's own address. The stock transfer branch below replaces this value anyway.
		if(sellingMode.isPurchaseOrderDescendant())
			//these are orders
			addressRow=pm.getAddressClsfn().getPurchaseOrderDeliveryAddress(transaction_id, 1);
		else 
			//this addresses set to be the vendors. However this not needed in the case of stock transfer but is not clear in the context
			addressRow=pm.getVendor().getVendorAddress(1);
		// Address keys are built the same way as vendor keys, with the address table alias as
		// prefix.
		String aliasAddress = pm.getAddress().getAlias()+".";
		int column=0;
		// Each line printed moves rowCounter down by one. Skipped lines leave no gap, so the block
		// stays packed from row 6.
		rowCounter=6;
		// The vendor description is printed bold italic at row 6, column 0, in every selling mode.
		headerTable.addCell(buildCell(vendorRow.get(aliasVendor+"vendor_description")+"",border, leading, valign, halign, fontSize, Font.BOLDITALIC, Color.BLACK),rowCounter++ , column);
		if(sellingMode!=TillPanelModelInterface.TransactionSellingMode.StockTransfer&&sellingMode!=TillPanelModelInterface.TransactionSellingMode.StockTransferRequest){
			headerTable.addCell(buildCell((addressRow!=null?addressRow.get(aliasAddress+"address_line1"):"(to be set)")+"",border, leading, valign, halign, fontSize, fontStyle, Color.BLACK),rowCounter++ , column);
			// Optional lines are printed only when not empty. E.g. with line2 empty, line1 at row
			// 7 is followed by line3 at row 8. The telephone line gets a "Tel: " prefix.
			if(!this.isEmptyString((addressRow!=null?addressRow.get(aliasAddress+"address_line2"):"(to be set)")+""))
				headerTable.addCell(buildCell((addressRow!=null?addressRow.get(aliasAddress+"address_line2"):"(to be set)")+"",border, leading, valign, halign, fontSize, fontStyle, Color.BLACK),rowCounter++ , column);
			if(!this.isEmptyString((addressRow!=null?addressRow.get(aliasAddress+"address_line3"):"(to be set)")+""))
				headerTable.addCell(buildCell((addressRow!=null?addressRow.get(aliasAddress+"address_line3"):"(to be set)")+"",border, leading, valign, halign, fontSize, fontStyle, Color.BLACK),rowCounter++ , column);
			if(!this.isEmptyString((addressRow!=null?addressRow.get(aliasAddress+"county"):"(to be set)")+""))
				headerTable.addCell(buildCell((addressRow!=null?addressRow.get(aliasAddress+"county"):"(to be set)")+"",border, leading, valign, halign, fontSize, fontStyle, Color.BLACK),rowCounter++ , column);
			if(!this.isEmptyString((addressRow!=null?addressRow.get(aliasAddress+"post_code"):"(to be set)")+""))
				headerTable.addCell(buildCell((addressRow!=null?addressRow.get(aliasAddress+"post_code"):"(to be set)")+"",border, leading, valign, halign, fontSize, fontStyle, Color.BLACK),rowCounter++ , column);
			if(!this.isEmptyString((addressRow!=null?addressRow.get(aliasAddress+"telephone"):"(to be set)")+""))
				headerTable.addCell(buildCell((addressRow!=null?"Tel: "+addressRow.get(aliasAddress+"telephone"):"(to be set)")+"",border, leading, valign, halign, fontSize, fontStyle, Color.BLACK),rowCounter++ , column);

		}else{
			//nb the transactee is the billing address, also just to workout here then we also need to check if there is a specific delivery address for this transfer i.e. not the current (focused) vendor
			addressRow=pm.getAddressClsfn().getStockTransferBillingAddress(transaction_id, 1);
			// In transfer modes the left block shows the billing address for transaction_id under
			// the vendor name. Right after this block, addressRow is replaced by the transfer's
			// delivery address, which the right block then prints.
			headerTable.addCell(buildCell((addressRow!=null?addressRow.get(aliasAddress+"address_line1"):"(to be set)")+"",border, leading, valign, halign, fontSize, fontStyle, Color.BLACK),rowCounter++ , column);
			if(!this.isEmptyString((addressRow!=null?addressRow.get(aliasAddress+"address_line2"):"(to be set)")+""))
				headerTable.addCell(buildCell((addressRow!=null?addressRow.get(aliasAddress+"address_line2"):"(to be set)")+"",border, leading, valign, halign, fontSize, fontStyle, Color.BLACK),rowCounter++ , column);
			if(!this.isEmptyString((addressRow!=null?addressRow.get(aliasAddress+"address_line3"):"(to be set)")+""))
				headerTable.addCell(buildCell((addressRow!=null?addressRow.get(aliasAddress+"address_line3"):"(to be set)")+"",border, leading, valign, halign, fontSize, fontStyle, Color.BLACK),rowCounter++ , column);
			if(!this.isEmptyString((addressRow!=null?addressRow.get(aliasAddress+"county"):"(to be set)")+""))
				headerTable.addCell(buildCell((addressRow!=null?addressRow.get(aliasAddress+"county"):"(to be set)")+"",border, leading, valign, halign, fontSize, fontStyle, Color.BLACK),rowCounter++ , column);
			if(!this.isEmptyString((addressRow!=null?addressRow.get(aliasAddress+"post_code"):"(to be set)")+""))
				headerTable.addCell(buildCell((addressRow!=null?addressRow.get(aliasAddress+"post_code"):"(to be set)")+"",border, leading, valign, halign, fontSize, fontStyle, Color.BLACK),rowCounter++ , column);
			if(!this.isEmptyString((addressRow!=null?addressRow.get(aliasAddress+"telephone"):"(to be set)")+""))
				headerTable.addCell(buildCell((addressRow!=null?"Tel: "+addressRow.get(aliasAddress+"telephone"):"(to be set)")+"",border, leading, valign, halign, fontSize, fontStyle, Color.BLACK),rowCounter++ , column);
			//OK, now get the real delivery address... if available
			addressRow=pm.getAddressClsfn().getStockTransferDeliveryAddress(transaction_id, 1);

		}
		
		// to insert transaction header
		column = 2;
		 // The right block restarts at row 6 so both blocks start level.
		 rowCounter=6;
		 if(sellingMode!=TillPanelModelInterface.TransactionSellingMode.StockTransfer&&sellingMode!=TillPanelModelInterface.TransactionSellingMode.StockTransferRequest){	
			// Outside transfer modes, the right block prints columns 0 to 5 of the current table
			// row. Column 0 is always printed; columns 1 to 5 are skipped when empty, and later
			// lines move up to fill the gap.
			headerTable.addCell(buildCell(jtable.getValueAt(currentRow, 0)+"",border, leading, valign, halign, fontSize, fontStyle, Color.BLACK),rowCounter++ , column);
			if(!this.isEmptyString(jtable.getValueAt(currentRow, 1)+""))
				headerTable.addCell(buildCell(jtable.getValueAt(currentRow, 1)+"",border, leading, valign, halign, fontSize, fontStyle, Color.BLACK),rowCounter++ , column);
			if(!this.isEmptyString(jtable.getValueAt(currentRow, 2)+""))
				headerTable.addCell(buildCell(jtable.getValueAt(currentRow, 2)+"",border, leading, valign, halign, fontSize, fontStyle, Color.BLACK),rowCounter++ , column);	
			if(!this.isEmptyString(jtable.getValueAt(currentRow, 3)+""))
				headerTable.addCell(buildCell(jtable.getValueAt(currentRow, 3)+"",border, leading, valign, halign, fontSize, fontStyle, Color.BLACK),rowCounter++ , column);	
			if(!this.isEmptyString(jtable.getValueAt(currentRow, 4)+""))
				headerTable.addCell(buildCell(jtable.getValueAt(currentRow, 4)+"",border, leading, valign, halign, fontSize, fontStyle, Color.BLACK),rowCounter++ , column);	
			if(!this.isEmptyString(jtable.getValueAt(currentRow, 5)+""))
				headerTable.addCell(buildCell(jtable.getValueAt(currentRow, 5)+"",border, leading, valign, halign, fontSize, fontStyle, Color.BLACK),rowCounter++ , column);	
		}else{
			// In transfer modes the right block repeats the vendor name and then prints the
			// delivery address fetched at the end of the left block. A null address again yields
			// "(to be set)" lines.
			headerTable.addCell(buildCell(vendorRow.get(aliasVendor+"vendor_description")+"",border, leading, valign, halign, fontSize, Font.BOLDITALIC, Color.BLACK),rowCounter++ , column);
			headerTable.addCell(buildCell((addressRow!=null?addressRow.get(aliasAddress+"address_line1"):"(to be set)")+"",border, leading, valign, halign, fontSize, fontStyle, Color.BLACK),rowCounter++ , column);
			if(!this.isEmptyString((addressRow!=null?addressRow.get(aliasAddress+"address_line2"):"(to be set)")+""))
				headerTable.addCell(buildCell((addressRow!=null?addressRow.get(aliasAddress+"address_line2"):"(to be set)")+"",border, leading, valign, halign, fontSize, fontStyle, Color.BLACK),rowCounter++ , column);
			if(!this.isEmptyString((addressRow!=null?addressRow.get(aliasAddress+"address_line3"):"(to be set)")+""))
				headerTable.addCell(buildCell((addressRow!=null?addressRow.get(aliasAddress+"address_line3"):"(to be set)")+"",border, leading, valign, halign, fontSize, fontStyle, Color.BLACK),rowCounter++ , column);
			if(!this.isEmptyString((addressRow!=null?addressRow.get(aliasAddress+"county"):"(to be set)")+""))
				headerTable.addCell(buildCell((addressRow!=null?addressRow.get(aliasAddress+"county"):"(to be set)")+"",border, leading, valign, halign, fontSize, fontStyle, Color.BLACK),rowCounter++ , column);
			if(!this.isEmptyString((addressRow!=null?addressRow.get(aliasAddress+"post_code"):"(to be set)")+""))
				headerTable.addCell(buildCell((addressRow!=null?addressRow.get(aliasAddress+"post_code"):"(to be set)")+"",border, leading, valign, halign, fontSize, fontStyle, Color.BLACK),rowCounter++ , column);
			if(!this.isEmptyString((addressRow!=null?addressRow.get(aliasAddress+"telephone"):"(to be set)")+""))
				headerTable.addCell(buildCell((addressRow!=null?"Tel: "+addressRow.get(aliasAddress+"telephone"):"(to be set)")+"",border, leading, valign, halign, fontSize, fontStyle, Color.BLACK),rowCounter++ , column);
		}
		
		// Day without padding, abbreviated month name, four-digit year.
		SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy");
		
		// NOW BUILD INNER TABLe
		String accountRef = "";
		// A null cell leaves the reference empty instead of printing "null". Column 6 feeds the
		// account ref and column 7 the document ref.
		if(jtable.getValueAt(currentRow, 6)!=null)
			accountRef=jtable.getValueAt(currentRow, 6).toString();
		
		String documentRef = "";
		if(jtable.getValueAt(currentRow, 7)!=null)		
				documentRef=jtable.getValueAt(currentRow, 7).toString();
			
		// Label and value pairs in three rows, with the label column getting 40 parts of width to
		// the value's 60.
		Table innerTable = new Table(2, 3);
		innerTable.setBorder(Rectangle.NO_BORDER);
		innerTable.setWidths(new float[] { 40, 60 });
		innerTable.addCell(buildCell("Account Ref:", border, leading, valign, Element.ALIGN_LEFT, 8, fontStyle, Color.BLACK), 0, 0);
		innerTable.addCell(buildCell(accountRef, border, leading, valign, Element.ALIGN_LEFT, 8, fontStyle, Color.BLACK), 0, 1);
		innerTable.addCell(buildCell("Document Ref:", border, leading, valign, Element.ALIGN_LEFT, 8, fontStyle, Color.BLACK), 1, 0);
		innerTable.addCell(buildCell(documentRef, border, leading, valign, Element.ALIGN_LEFT, 8, fontStyle, Color.BLACK), 1, 1);
		innerTable.addCell(buildCell("Date:", border, leading, valign, Element.ALIGN_LEFT, 8, fontStyle, Color.BLACK), 2, 0);
		// The date shown is a new PersistenceCalendar's time at the moment of writing, not a value
		// read from the table row.
		innerTable.addCell(buildCell(sdf.format(new PersistenceCalendar().getTime()), border, leading, valign, Element.ALIGN_LEFT, 8, fontStyle, Color.BLACK), 2, 1);

		// insert inner table below the address blocks
		headerTable.insertTable(innerTable, 14, 0);

		// add header
		headerTable.addCell(buildCell(this.headerTitle, border, leading, Element.ALIGN_BOTTOM, Element.ALIGN_CENTER, 14, fontStyle, Color.BLACK), 14,1);
		
		// The optional text line spans all three columns at row 17, leaving rows 15 and 16 blank
		// below the title.
		if (headerTextLine != null) {
			Cell cell = buildCell(headerTextLine, border, leading, Element.ALIGN_BOTTOM, Element.ALIGN_LEFT, 10, fontStyle, Color.BLACK);
			cell.setColspan(3);
			cell.setLeading(12);
			headerTable.addCell(cell, 17, 0);
		}
		// add header as header to page
		Phrase headerPhrase = new Phrase();
		headerPhrase.add(headerTable);
		// The false flag tells iText not to add a page number to the header; the page number goes
		// only in the footer.
		HeaderFooter header = new HeaderFooter(headerPhrase, false);
		header.setAlignment(Element.ALIGN_CENTER);
		header.setBorder(Rectangle.NO_BORDER);
		header.setBorderWidth(0);
		document.setHeader(header);

		// ---------------------------------------
		// BUILD PAGE FOOTER
		// ---------------------------------------
		sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		// The two-phrase HeaderFooter constructor puts the page number between the phrases, giving
		// the time, then "Page", then the number. The print time is fixed once, when the header is
		// written.
		Chunk footerChunk1 = new Chunk(sdf.format(new PersistenceCalendar().getTime()) + "      Page ", new Font(baseFont, 8, Font.NORMAL, Color.BLACK));
		HeaderFooter footer = new HeaderFooter(new Phrase(footerChunk1), new Phrase(" "));
		footer.setAlignment(Element.ALIGN_RIGHT);
		footer.setBorder(Rectangle.NO_BORDER);

		document.setFooter(footer);
	
	}

	/**
	 * Draws a Code 128 barcode of the document ref (table column 7) near the top left of the page.
	 * It then writes the ref in 6pt text just to the right of the barcode.
	 */
	@Override
	public void writeStamp(Document document, SelectionTable jtable, int currentRow) throws DocumentException {
		String docRef = "";
		String internetOrderRef = null;
		if (jtable.getValueAt(currentRow, 7)!=null)
			docRef= (String) jtable.getValueAt(currentRow, 7);
		PdfContentByte cb = pdfWriter.getDirectContent();
		Barcode128 code128 = new Barcode128();
		code128.setCodeType(Barcode128.CODE128);
		code128.setCode(docRef);
		code128.setBarHeight(18.5f);
		code128.setSize(12.2f);
		int barcodeX = 70;
		// The y coordinate counts up from the page bottom, so this places the barcode 70 points
		// below the top edge, e.g. 842 - 70 = 772 on an A4 page.
		int barcodeY = (int)document.getPageSize().height() -70;
		Image image128 = code128.createImageWithBarcode (cb, Color.BLACK, Color.WHITE);
		image128.setAbsolutePosition (barcodeX, barcodeY);
		// The barcode image width sets where the text starts: 2 points past its right edge.
		float barcodeWidth = image128.width(); 
   		   
		document.add (image128);
		BaseFont bf = null;
		try {
			bf = BaseFont.createFont (BaseFont.HELVETICA, BaseFont.CP1252, false);

		} catch (IOException e) {

			e.printStackTrace();
		}
		
		if(internetOrderRef!=null){
			/*create internet order ref (ref 2)*/
			cb.beginText();
			cb.setTextMatrix(barcodeX+2+barcodeWidth, barcodeY+17);
			cb.setFontAndSize(bf, 6);
    	    cb.showText(internetOrderRef);
    	    	
			cb.endText ();
		}
		
		/*create ref 1*/
		cb.beginText();
		cb.setTextMatrix(barcodeX+2+barcodeWidth, barcodeY+24);
		cb.setFontAndSize(bf, 6);
 	    // Backslashes and forward slashes are removed only from this printed text; the barcode
 	    // still encodes them. E.g. "PO/12" prints as "PO12".
 	    cb.showText (docRef.replace("\\","").replace("/", ""));
 	    	
		cb.endText ();
	}

}
