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

/**
 * This subclasses PDFWriter to add a "Sales Analysis" heading spanning
 * the last four columns above the table headings.
 */
public class PDFWriterLeagueTable extends PDFWriter {
	
	public PDFWriterLeagueTable () {}
	
	public PDFWriterLeagueTable (Rectangle pageSize, int rowsPerPage) {
		super (pageSize, rowsPerPage) ;
	}

	@Override
	public Table createPdfTableAndSetHeadings(final int cols, final float[] overrideColWidthPercs, SelectionTable jtable, BaseFont baseFont)
	throws BadElementException {
		
		// First create the table, format it and its style
		Table table = new Table(cols, rowsPerPage);
		
		float[] colWidthPercs = new float[0];
		// An empty override array selects the defaults, and a null array is not accepted.
		if (overrideColWidthPercs.length > 0) {
			colWidthPercs = overrideColWidthPercs;
		} else {
			// The default has 13 widths that add up to 100, so it fits only a 13-column table.
			colWidthPercs =  new float[] {8,15,7,7,7,7,7,7,7,7,7,7,7};
		}
		table.setWidths(colWidthPercs);
		table.setBorder(0);
		table.setPadding(0.3f);
		table.setSpacing(1);
		table.setWidth(100);

		// Now add the subheadings over the report table

        Chunk chunk = new Chunk("<-------- Sales Analysis -------->", new Font(baseFont, 8, Font.ITALIC, Color.BLACK));
        
		Cell cell = new Cell(new Phrase (chunk));
		cell.setBorder (0);
		cell.setHorizontalAlignment (Cell.ALIGN_CENTER);
		cell.setVerticalAlignment(Cell.ALIGN_TOP);
		cell.setLeading (8);
		cell.setColspan(4);
		
		cell.setBackgroundColor(UIConstants.HIGHLIGHT_BACKGROUND_REPORT_HEADER);
		// The banner sits in row 0 over the last four columns, so cols must be at least 4.
		table.addCell(cell, 0, cols - 4);
		
		// Now lastly, add the headings for the main table and specify thay they occur
		// At row 1, line 2 of the table. 
		int headersNowStartAt = 1;
		addColumnHeadings(headersNowStartAt, cols, jtable, baseFont, table);
		// Rows 0 and 1 both count as header rows, so the banner repeats along with the column
		// headings.
		table.setLastHeaderRow(headersNowStartAt);
		
		return table;
	}

}
