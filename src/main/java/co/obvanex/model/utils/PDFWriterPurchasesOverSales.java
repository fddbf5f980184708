/*
 * Turns a Swing SelectionTable into iText tables for the purchases-over-sales report, using two
 * PDF rows per source row, and can also build a tab-separated copy of the data for the system
 * clipboard. convertJTableToPdfTable drives the work: it formats every cell through the
 * SelectionTable's own renderers and calls createPdfTableAndSetHeadings to build each page's
 * table. It then adds each filled table to the document. The two methods share the inherited
 * clipboardContents and pageCounter fields; heading text reaches the clipboard only while
 * pageCounter is zero. Totals come from the SelectionTable's footer table and go into the last
 * table.
 */
package co.obvanex.model.utils;

import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.ui.UIConstants;
import co.obvanex.ui.datanavigation.SelectionTable;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Cell;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.Barcode;
import com.lowagie.text.pdf.Barcode39;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;

import java.awt.Color;
import java.awt.Component;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class PDFWriterPurchasesOverSales extends PDFWriter 
{
	/**
	 * Constructor1 - calls super()
	 */
	public PDFWriterPurchasesOverSales() {
	}

	/**
	 * Constructor2 - receives a paramater setting up pagesize & rows per page, calls super(paramaters..)
	 * @param pageSize
	 * @param rowsPerPage
	 */
	public PDFWriterPurchasesOverSales(Rectangle pageSize, int rowsPerPage) 
	{
		super(pageSize, rowsPerPage);
	}

	/**
	 * Converts the specified reference to a SelectionTable, to a com.lowagie.text.Table and adds it to the PDF document.
	 * @param jtable the reference corresponding to the SelectionTable to be written to an PDF-Document
	 * @param copyContentToClipboard indicates if the contents of the SelectionTable shall be copied to the workstation's system-wide clipboard.
	 * @param reportHeading contains the information to be printed as heading
	 * @param document the report document which the preview is based upon
	 * @param overrideColWidthPercs non-zero length means these column widths are used instead of the defaults
	 * @param totalRows not used by this report
	 * @return com.lowagie.text.Table
	 * @throws DocumentException if a problem occurs
	 * @throws IOException if a problem occurs
	 * @throws Exception if a problem occurs
	 */
	@Override
	public Table convertJTableToPdfTable(SelectionTable jtable, boolean copyContentToClipboard, String[] reportHeading, Document document, float[] overrideColWidthPercs, Vector totalRows) throws 	DocumentException, IOException, 
                                                                                                                                                                                                     Exception 
	{
		// --------------------------------------------------------------------------------------------------------------
		BaseFont baseFont = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, false);
		int cols = jtable.getModel().getColumnCount();
		float colWidthPercs[] = {};
		
		// An empty override array selects the 27 built-in default widths; a non-empty one is used
		// exactly as given.
		if (overrideColWidthPercs.length > 0)
			colWidthPercs = overrideColWidthPercs;
		else
			colWidthPercs = new float []{ 7f, 7f, 4f, 4f, 4f, 4f, 7f, 6f, 4f, 4f, 4f, 4f, 3f, 3f, 3f, 3f, 3f, 3f, 3f, 3f, 3f,  3f, 3f, 3f, 3f,3f, 3f};
		
		clipboardContents = null;
		
		if (copyContentToClipboard) 
		{
			clipboardContents = new StringBuffer();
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
			// A fourth heading line is optional and is copied only when it is present, non-null
			// and non-empty.
			if (reportHeading.length > 3) 
				if (reportHeading[3] != null && !reportHeading[3].equals("")) 
				{ 
					clipboardContents.append(reportHeading[3]); 
					clipboardContents.append("\n"); 
				}
			clipboardContents.append("\n");
		}		
		// --------------------------------------------------------------------------------------------------------------
		// Creating a PdfTable which has a number of columns represented by <columns>. Setting up widths of columns...
		pageCounter = 0;
		// pageCounter is zeroed first because createPdfTableAndSetHeadings appends the column
		// headings to the clipboard only while it is zero.
		Table table = createPdfTableAndSetHeadings(cols, colWidthPercs, jtable, baseFont);
		// PDF rows 0 and 1 hold the headings, so data starts at row 2. Each source row takes a
		// description row and a detail row, so the first source row fills rows 2 and 3 and the
		// second fills rows 4 and 5.
		int realRowCounter = 2, realColCounter = 0, rowCounter = 0;
		String firstThreeCols = "";
		boolean highlight = false;
		Chunk chunk = null;
		Cell cell = null;
		DefaultTableCellRenderer dtcr = null;
		
		for (int row=0; row< jtable.getRowCount(); row++)
		{
			for (int col=0; col< cols; col++)
			{
				// Values are formatted by the SelectionTable's own renderers, so the PDF and the
				// clipboard show the text seen on screen; the cast requires every renderer to be a
				// DefaultTableCellRenderer.
				dtcr = (DefaultTableCellRenderer) jtable.getCellRenderer(row, col).getTableCellRendererComponent(jtable, jtable.getValueAt(row, col), false, false, row, col);
				String formattedValue = dtcr.getText();
				
				if (col < 3) 
				{
					// The first three columns are joined into a single description cell
					if (!firstThreeCols.equals("") && formattedValue != null && !formattedValue.equals(""))
						firstThreeCols += " - ";
					
					// The separator is added only when both the text so far and the new value are
					// non-empty; for example "A", "" and "C" give "A - C".
					firstThreeCols += formattedValue;
					
					if (col == 2) 
					{
						chunk = null;
						cell = null;

						chunk = new Chunk(firstThreeCols, new Font(baseFont, 7, Font.NORMAL, Color.BLACK));
						cell = new Cell(new Phrase(chunk));
						cell.setBorder(Cell.NO_BORDER);
						// The description spans cols - 33 table columns and the right-hand values
						// start at table column 11, so the two meet when cols is 44. The table
						// then has 44 - 18 = 26 columns: 11 for the description and 15 for the
						// values.
						cell.setColspan(cols - 33);
						cell.setShowTruncation("...");
						cell.setVerticalAlignment(Cell.ALIGN_BOTTOM);
						cell.setNoWrap(true);
						cell.setLeading(12);
						table.addCell(cell, realRowCounter, 0);
						// Cleared so that the next source row starts a new description.
						firstThreeCols = "";
						
                        // The last 15 columns are placed on the description row
                        int tempColCounter = 11;
                        // The last 15 model columns go on the description row at table columns 11
                        // to 25, and the detail-row code below skips them. Each value is fetched
                        // with the renderer obtained for column 2, but with its own column index.
                        for (int i=cols-15;i<cols;i++)
                        {
    						dtcr = (DefaultTableCellRenderer) jtable.getCellRenderer(row, col).getTableCellRendererComponent(jtable, jtable.getValueAt(row, i), false, false, row, i);
    						String formattedValue1 = dtcr.getText();
    						
                             chunk = new Chunk(formattedValue1, new Font(baseFont, 8, Font.NORMAL, Color.BLACK));
                             Phrase phrase = new Phrase(chunk);
                             cell = new Cell(phrase);
                             cell.setHorizontalAlignment(Cell.ALIGN_RIGHT);
                             cell.setVerticalAlignment(Cell.ALIGN_BOTTOM);
                             cell.setBorder(Cell.NO_BORDER);
                             cell.setNoWrap(true);
                             cell.setLeading(13);
                             table.addCell(cell, realRowCounter, tempColCounter);
                             tempColCounter++;
                        }
					}
					
				} 
				else 
				{
					cell = null;
					chunk = null;
					
					if (col == 12123)
						cell = getCellContainingBarcode(formattedValue);
					
					if (cell == null) 
					{
						
						chunk = new Chunk(formattedValue, new Font(baseFont, 8, Font.NORMAL, Color.BLACK));
						Phrase phrase = new Phrase(chunk);
						cell = new Cell(phrase);
						
						if ((dtcr).getHorizontalAlignment() == DefaultTableCellRenderer.RIGHT)
							cell.setHorizontalAlignment(Cell.ALIGN_RIGHT);
						cell.setBorder(Cell.NO_BORDER);
						
						cell.setNoWrap(true);
						cell.setVerticalAlignment(Cell.ALIGN_TOP);

						cell.setLeading(9);
					}

					// Model columns 3 to cols - 16 fill the detail row. Because realColCounter
					// restarts at 0 after column 2, model column c lands in table column c - 3;
					// for example, column 14 lands in table column 11.
					if(col < (cols - 15))
						table.addCell(cell, realRowCounter, realColCounter);
					
				}
				// The clipboard keeps every model column, including the first three and the last
				// 15, tab-separated in model order.
				if (clipboardContents!=null)
				{					
					clipboardContents.append(formattedValue);
					if (col < cols - 1)
						clipboardContents.append("\t");
				}
				// Keep track of the values of the real position of the cell...
                realColCounter++;
                // Once the description row is placed, the following columns move to the next PDF
                // row and restart at table column 0.
                if (col == 2)
                {
                    realColCounter = 0;
                    realRowCounter++;
                }
			}
			highlight = (highlight) ? false : true;
			if (clipboardContents!=null)
				clipboardContents.append("\n");
			realColCounter = 0;
			rowCounter++;
			// Steps past the detail row, so the next source row begins on a new pair of rows.
			realRowCounter++;
			
			// The check runs after incrementing, so a page holds rowsPerPage + 1 source rows. The
			// filled table is then added, a new table with headings replaces it, and row numbering
			// restarts at 2.
			if (rowCounter > rowsPerPage) 
			{
				rowCounter = 0;
				realRowCounter = 2;
				pageCounter++;
				// The first table goes on the current page; each later table starts a new page.
				if (pageCounter > 1)
					document.newPage();
				document.add(table);
				table = createPdfTableAndSetHeadings(cols, colWidthPercs, jtable, baseFont);
			} 
		}
		// The clipboard is sent before the totals are built, so the totals never reach it.
		if (clipboardContents!=null)
			StringHelper.copyToClipboard(clipboardContents.toString());
		// --------------------------------------------------------------------------------------------------------------

		// --------------------------------------------------------------------------------------------------------------
		// Adding the totals row....
		JTable footerTable = jtable.getFooterTable();
		int footerCols = footerTable.getColumnCount();
		// Only row 0 of the footer table is used.
		if (jtable.isShowTotalRow() && footerTable.getRowCount() > 0)
		{			
			int row  = 0; 
			// Counting the totals as a row makes the final flush run even when a page break has
			// just emptied the table.
			rowCounter++;
			for (int col=0;col< footerCols; col++) 
			{
				// Appends one blank cell per detail column, model columns 3 to cols - 16, as a
				// spacer row. addCell without a position fills the next free slot, so with 44
				// columns this adds 26 cells, one full row.
				if (col > 2 && col < (cols - 15)) 
				{
					cell = new Cell(new Phrase(" "));
					cell.setBorder(Cell.NO_BORDER);
					cell.setNoWrap(true);
					table.addCell(cell);
				}
			}
			
			for (int col=0;col< footerCols; col++) 
			{
				TableCellRenderer cellRend = footerTable.getCellRenderer(row, col);
				Component comp = cellRend.getTableCellRendererComponent(footerTable, footerTable.getValueAt(row, col), false, false, row, col);
				dtcr = (DefaultTableCellRenderer) comp;
				String formattedValue = dtcr.getText();
				
				// Totals sit under the detail columns with a top border and the footer background;
				// footer columns outside 3 to cols - 16 are skipped.
				if (col > 2 && col < (cols - 15)) 
				{
					chunk = new Chunk(formattedValue, new Font(baseFont, 8, Font.NORMAL, Color.BLACK));
					cell = new Cell(new Phrase(chunk));
					cell.setBorder(Cell.TOP);
					cell.setNoWrap(true);
					if (dtcr.getHorizontalAlignment() == DefaultTableCellRenderer.RIGHT)
						cell.setHorizontalAlignment(Cell.ALIGN_RIGHT);
					cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
					cell.setBackgroundColor(UIConstants.HIGHLIGHT_BACKGROUND_REPORT_FOOTER);
					table.addCell(cell);
				}
			}
		}
		// Adds the last, partly filled table. This is skipped only when the data ended exactly on
		// a page break and no totals were added; the returned table is then a heading-only one
		// that was never added.
		if (rowCounter > 0) 
		{
			rowCounter = 0;
			pageCounter++;
			if (pageCounter > 1)
				document.newPage();
			document.add(table);
		}
		// --------------------------------------------------------------------------------------------------------------

		return table;
	}
	
	/**
	 * Draws the value as a Code 39 barcode through the writer's direct content, with no start/stop
	 * text and bars 15 units high, and wraps the image in a borderless, left-aligned cell.
	 */
	private Cell getCellContainingBarcode(String formattedValue) throws BadElementException 
	{
		PdfContentByte cb = pdfWriter.getDirectContent();
		Barcode barcode = new Barcode39();
		barcode.setStartStopText(false);
		barcode.setCode(formattedValue);
		barcode.setBarHeight(15);
		Image barcodeImage = barcode.createImageWithBarcode(cb, null, null);
		Chunk chunk = new Chunk(barcodeImage, 0, 0);
		Cell cell = new Cell(new Phrase(chunk));

		cell.setBorder(Cell.NO_BORDER);
		cell.setHorizontalAlignment(Cell.ALIGN_LEFT);
		cell.setLeading(19);
		return cell;
	}
	
	/************************************************************************************************************/
	/* ... CREATE HEADINGS FOR PURCHASES OVER SALES REPORT.....
	/************************************************************************************************************/
	@Override
	public Table createPdfTableAndSetHeadings(int cols, float[] colWidthPercs, SelectionTable jtable, BaseFont  baseFont ) throws BadElementException
	{
		// The table has cols - 18 columns because the first three model columns merge into the
		// description and the last 15 share the right-hand block; for example, 44 model columns
		// give 26 table columns.
		Table table = new Table(cols-3-15, rowsPerPage);
		table.setWidths(colWidthPercs);
		table.setBorder(Cell.NO_BORDER);
		table.setPadding(.3f);
		table.setSpacing(1f);
		table.setWidth(100f);
		int realColCount = 0;
        for (int col = 0; col < cols; col++) 
        {	
        	String value = jtable.getColumnModel().getColumn(col).getHeaderValue().toString();
	            		
        	// Headings for model columns 0 to 2 are not placed in the PDF, since those columns
        	// share the description cell; only the clipboard gets them.
        	if (col > 2 && col < cols) 
        	{
        		Chunk chunk = new Chunk(value, new Font(baseFont, 8, Font.ITALIC, Color.BLACK));
        		Cell cell = new Cell(new Phrase(chunk));

        		cell.setBorder(Cell.NO_BORDER);
        		cell.setVerticalAlignment(Cell.ALIGN_TOP);
        		cell.setLeading(8);
            		
        		// Alignment follows how row 0 is rendered in that column, so row 0 of the
        		// SelectionTable is read.
        		TableCellRenderer cellRend = jtable.getCellRenderer(0, col);
        		Component comp = cellRend.getTableCellRendererComponent(jtable, jtable.getValueAt(0, col), false, false, 0, col);
        		DefaultTableCellRenderer dtcr = (DefaultTableCellRenderer) comp;
            		
        		if (dtcr.getHorizontalAlignment() == DefaultTableCellRenderer.RIGHT) 
        		{
        			cell.setHorizontalAlignment(Cell.ALIGN_RIGHT);
        		}
        		// Model columns before cols - 30 get a heading spanning rows 0 and 1. With 44
        		// columns, these are model columns 3 to 13 at table columns 0 to 10, above the
        		// description.
        		if (col < cols - 30) 
        		{
        			cell.setRowspan(2);
        			cell.setBackgroundColor(UIConstants.HIGHLIGHT_BACKGROUND_REPORT_HEADER);
        			table.addCell(cell, 0, realColCount);    
        		}			    
        	    else 
        	    {
    	        		// Model columns cols - 30 to cols - 16 (14 to 28 for 44 columns) get
    	        		// right-aligned sub-headings in row 1 at table columns 11 to 25. If
    	        		// placing one fails, the error is printed and that heading is left out.
    	        		if(col < cols - 15) 
    	        		{
    	        			System.out.println("createPdfTableAndSetHeadings: 50");
    	        			cell.setHorizontalAlignment(Cell.ALIGN_RIGHT);
    	        			cell.setBackgroundColor(UIConstants.HIGHLIGHT_BACKGROUND_REPORT_HEADER);    	   
    	        			try {
    	        			table.addCell(cell, 1, realColCount);
    	        			}
    	        			catch(Exception erer) {
    	        				erer.printStackTrace();
    	        			}
    	        		}
    	        		// After the last sub-heading, a banner spanning the 15 right-hand columns
    	        		// is placed in row 0 from table column 11. realColCount is set back to 11
    	        		// for it, and the remaining columns place no further cells.
    	        		if(col == cols - 16) 
    	        		{		
    	        			/** MERGING CELLS & HEADING "PURCHASES OVER SALES".............................................................................. */
    	        			Chunk chunk1 = new Chunk("Purchases over Sales", new Font(baseFont, 8, Font.ITALIC, Color.BLACK));
    	        			Cell cell1 = new Cell(new Phrase(chunk1));

    	        			cell1.setBorder(Cell.NO_BORDER);
    	        			cell1.setVerticalAlignment(Cell.ALIGN_TOP);
    	        			cell1.setLeading(8);	    	            
        				
    	        			realColCount = 11;
    	        			cell1.setColspan(15);
    	        			cell1.setHorizontalAlignment(Cell.ALIGN_CENTER);	    	        
    	        			table.addCell(cell1, 0, realColCount);	//left to right (row, col)	    	           
    	        			realColCount++;
    	        		}
        	        	}
        			realColCount++;
        				
        		}
        			
        		// Every heading goes to the clipboard, but only for the first table, because
        		// pageCounter is zero only then.
        		if (clipboardContents != null && pageCounter == 0) 
        		{
        			clipboardContents.append(value);
        			if (col < cols - 1) 
        			{
        				clipboardContents.append("\t");
        			}
        		}
        }
        if (clipboardContents != null && pageCounter == 0) 
		{
			clipboardContents.append("\n");
			clipboardContents.append("\n");
		}
        // Marks rows 0 and 1 as the header rows, which iText repeats when the table breaks across
        // pages.
        table.setLastHeaderRow(1);
		return table;			
	}
	
}
