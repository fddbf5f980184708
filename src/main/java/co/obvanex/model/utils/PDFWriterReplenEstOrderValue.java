/*
 * Builds the two heading rows for the replenishment estimated-order-value report as an iText
 * table; the class overrides only this step of the inherited PDFWriter. Row 0 holds three group
 * banners over fixed column ranges, and row 1 holds each SelectionTable column's own heading.
 * Heading text also goes to the shared clipboard buffer, but only while pageCounter is zero.
 */
package co.obvanex.model.utils;

import co.obvanex.ui.UIConstants;
import co.obvanex.ui.datanavigation.SelectionTable;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Cell;
import com.lowagie.text.Chunk;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.BaseFont;

import java.awt.Color;
import java.awt.Component;

import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class PDFWriterReplenEstOrderValue extends PDFWriter 
{
	/**
	 * Constructor1 - calls super()
	 */
	public PDFWriterReplenEstOrderValue() {
	}

	/**
	 * Constructor2 - receives a paramater setting up pagesize & rows per page, calls super(paramaters..)
	 * @param pageSize
	 * @param rowsPerPage
	 */
	public PDFWriterReplenEstOrderValue(Rectangle pageSize, int rowsPerPage) 
	{
		super(pageSize, rowsPerPage);
	}

	/************************************************************************************************************/
	/* ... CREATE HEADINGS FOR REPLENISHMENT ESTIMATED ORDER VALUE REPORT.....
	/************************************************************************************************************/
	@Override
	public Table createPdfTableAndSetHeadings(int cols, float[] colWidthPercs, SelectionTable jtable, BaseFont  baseFont ) throws BadElementException
	{
		Table table = new Table(cols, rowsPerPage);
		// These 20 fixed widths are used in place of colWidthPercs, one per table column, so the
		// layout assumes cols is 20.
		table.setWidths(new float [] { 13f, 4f, 5f, 4f, 4f, 4f, 4f, 4f, 4f, 4f, 4f, 5f, 5f, 5f, 5f, 5f, 5f, 5f, 5f, 5f});
		table.setBorder(Cell.NO_BORDER);
		table.setPadding(.3f);
		table.setSpacing(1f);
		table.setWidth(100f);
		
		Chunk chunk = new Chunk("Active or In-Stock Articles", new Font(baseFont, 8, Font.ITALIC, Color.BLACK));
		Cell cell = new Cell(new Phrase(chunk));
		cell.setBorder(Cell.NO_BORDER);
		cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
		cell.setVerticalAlignment(Cell.ALIGN_TOP);
		cell.setLeading(8);
		cell.setColspan(10);
		cell.setBackgroundColor(UIConstants.HIGHLIGHT_BACKGROUND_REPORT_HEADER);
		// This banner covers table columns 1 to 10 in row 0; column 0 stays empty in that row.
		table.addCell(cell, 0, 1);
		
		chunk = new Chunk("Minimum Order Value", new Font(baseFont, 8, Font.ITALIC, Color.BLACK));
		cell = new Cell(new Phrase(chunk));
		cell.setBorder(Cell.NO_BORDER);
		cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
		cell.setVerticalAlignment(Cell.ALIGN_TOP);
		cell.setLeading(8);
		cell.setColspan(2);
		// Spans columns 11 and 12 without the highlight background, which leaves column 13 empty
		// before the next banner.
		table.addCell(cell, 0, 11);

		chunk = new Chunk("Approx. Order Value", new Font(baseFont, 8, Font.ITALIC, Color.BLACK));
		cell = new Cell(new Phrase(chunk));
		cell.setBorder(Cell.NO_BORDER);
		cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
		cell.setVerticalAlignment(Cell.ALIGN_TOP);
		cell.setLeading(8);
		cell.setColspan(6);
		cell.setBackgroundColor(UIConstants.HIGHLIGHT_BACKGROUND_REPORT_HEADER);
		// Spans columns 14 to 19, the last six columns of a 20-column table.
		table.addCell(cell, 0, 14);		

		
        for (int col = 0; col < cols; col++) {
	            		
    		String value = jtable.getColumnModel().getColumn(col).getHeaderValue().toString();
    		chunk = new Chunk(value, new Font(baseFont, 8, Font.ITALIC, Color.BLACK));
    		cell = new Cell(new Phrase(chunk));
    		cell.setBorder(Cell.NO_BORDER);
    		cell.setVerticalAlignment(Cell.ALIGN_TOP);
    		cell.setLeading(8);
    		TableCellRenderer cellRend = jtable.getCellRenderer(0, col);
    		Component comp = cellRend.getTableCellRendererComponent(jtable, jtable.getValueAt(0, col), false, false, 0, col);
    		DefaultTableCellRenderer dtcr = (DefaultTableCellRenderer) comp;
            		
    		// Every heading except the first column's is right-aligned.
    		if (col >= 1) {
    			cell.setHorizontalAlignment(Cell.ALIGN_RIGHT);
            }
            cell.setBackgroundColor(UIConstants.HIGHLIGHT_BACKGROUND_REPORT_HEADER);
            table.addCell(cell, 1, col);
             	
        	// Headings are copied to the clipboard only for the report's first table, while
        	// pageCounter is still zero, followed by a blank line.
        	if (clipboardContents != null && pageCounter == 0) {
    			clipboardContents.append(value);
    			if (col < cols - 1) {
    				clipboardContents.append("\t");
    			}
        	}
        }
        if (clipboardContents != null && pageCounter == 0) {
			clipboardContents.append("\n");
			clipboardContents.append("\n");
		}
        // Rows 0 and 1 form the header that iText repeats when the table breaks across pages.
        table.setLastHeaderRow(1);
		return table;			
	}
}
