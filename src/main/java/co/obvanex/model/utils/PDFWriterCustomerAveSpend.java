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

/**
 * This class is only to be used for writing customer average spend reports. 
 */
public class PDFWriterCustomerAveSpend extends PDFWriter {


	
	public PDFWriterCustomerAveSpend() {
		super();
	}
	
	public PDFWriterCustomerAveSpend(Rectangle rect, int rowsPerPage) {		
		super(rect, rowsPerPage);
	}
	




	/**
	 * Converts a SelectionTable into a PDF Table
	 */
	@Override
	public Table convertJTableToPdfTable(SelectionTable jtable, boolean writeHeaderToClipboard, String[] reportHeading, Document document, float[] overrideColWidthPercs, Vector totalRows) throws DocumentException, IOException, Exception {
		
		BaseFont baseFont = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, false);

		int cols = jtable.getModel().getColumnCount();

		/**
		 * Specify the column widths for the report
		 */
		float[] colWidthPercs = new float[0];
		
		// Override widths are used whenever non-empty, and their length must equal cols-12.
		if (overrideColWidthPercs.length > 0) {
			colWidthPercs = overrideColWidthPercs;
		} else {
			// The 20 default widths fit a source table of 32 columns (32 - 12 = 20 PDF columns)
			// and sum to 100.
			colWidthPercs = new float[] {8f, 14f, 4f, 6f, 5f, 4f, 6f, 5f, 4f, 4f, 4f, 4f, 4f, 4f, 4f, 4f, 4f, 4f, 4f, 4f}; 
		}

		
		/**
		 * Write the report title lines to the clipboard
		 */		
		clipboardContents = null;		
		if (writeHeaderToClipboard) {
			clipboardContents = new StringBuffer();

			// reportHeading needs at least three non-null entries; the fourth is optional.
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
		
		// Reset before the first heading table so its headings reach the clipboard after the title
		// lines. Later tables see pageCounter above 0 and skip them.
		pageCounter = 0;
		Table table = createPdfTableAndSetHeadings(cols, colWidthPercs, jtable, baseFont);// created table and added first headings
		// Rows 0 and 1 hold the two heading lines, so data starts at row 2.
		int realRowCounter = 2;
		int realColCounter = 0;
		int rowCounter = 0;
		String firstThreeCols = ""; 
		boolean highlight = false;

		
		/**
		 * Copy data from JTable to PDF table
		 */
		for (int row = 0; row < jtable.getRowCount(); row++) {
			
			/**
			 * Write all columns in the row
			 */
			for (int col = 0; col < cols; col++) {
				
				// get the formatted text (not the raw value) from the cell
				DefaultTableCellRenderer dtcr = (DefaultTableCellRenderer) 
				jtable.getCellRenderer(row, col).getTableCellRendererComponent(
						jtable, jtable.getValueAt(row, col),false, false, row, col);
				// The cast above requires every cell renderer to be a DefaultTableCellRenderer.
				// The text is taken as the renderer displays it.
				String formattedValue = dtcr.getText();
				
				
				Chunk chunk = null;
				Cell cell = null;
				
				chunk = new Chunk(formattedValue, new Font(baseFont, 8, Font.NORMAL, Color.BLACK));
				Phrase phrase = new Phrase(chunk);
				cell = new Cell(phrase);		

				// Only right alignment is carried over; anything else keeps the cell default.
				if (dtcr.getHorizontalAlignment() == DefaultTableCellRenderer.RIGHT) {
					cell.setHorizontalAlignment(Cell.ALIGN_RIGHT);					
				} 

				cell.setBorder(0);
				cell.setNoWrap(true);
				cell.setVerticalAlignment(Cell.ALIGN_TOP);
				// the last 12 columns sit on a second line with tighter spacing
				if (col >= cols-12) {
					cell.setLeading(9f);
				} else {
					cell.setLeading(14f);				
				}

				// write to table
				if (col < cols) {
					table.addCell(cell, realRowCounter, realColCounter);
				}
				
				// write to clipboard contents
				if (clipboardContents != null) {
					clipboardContents.append(formattedValue);
					if (col < cols-1) {
						clipboardContents.append("\t");
					}
				}
				
				
				realColCounter++;	
				// Each record takes two table lines. With 32 source columns, columns 0 to 19 fill
				// PDF columns 0 to 19. After column 19 the counter jumps to 8 and the row
				// advances, so columns 20 to 31 fill PDF columns 8 to 19 of the second line.
				if (col == cols-13) {
					realColCounter = cols-24;
					realRowCounter++;
				}
			}			
			highlight = !highlight;
			
			if (clipboardContents != null) {
				clipboardContents.append("\n");
			}
			realColCounter = 0;
			rowCounter++;	// used to determine when to write to a new page	
			realRowCounter++;
			
			
			/**
			 * Start a new page if we have reached the bottom of the page
			 */
			if (rowCounter > rowsPerPage) {
				rowCounter = 0;
				
				// skip the 2 header lines for the next page
				realRowCounter = 2;
				
				pageCounter++;
				
				// The first table goes on the current page, and each later one starts a new page.
				if (pageCounter > 1) {
					// write a new page
					document.newPage();
				}
				// write the table to the pdf file
				document.add(table);
				// create a new table and set the next page headings
				table = createPdfTableAndSetHeadings(cols, colWidthPercs, jtable, baseFont);
			}
		}
		
		// Copied before the total row is added, so totals never reach the clipboard.
		if (clipboardContents != null) {
			StringHelper.copyToClipboard(clipboardContents.toString());
		}
		
		/**
		 * Add the total row to the PDF, if it has one
		 */
		JTable footerTable = jtable.getFooterTable();
		int footerCols = footerTable.getColumnCount();
		int footerRows = footerTable.getRowCount();
		
		// A non-null totalRows replaces the footer table's values, but only its first row is
		// written.
		if (totalRows != null) {
			footerRows = totalRows.size();
		}

		if (jtable.isShowTotalRow() && footerRows > 0) {
			
			int row = 0;
			// Counting the total row forces the last-page write below, even when a page break has
			// just reset the counter.
			rowCounter++;
			
			// Unpositioned blank cells fill the next free positions, separating the totals from
			// the data.
			for (int col = 0; col < footerCols; col++) {

				// add a row of blank cells before the total row
				if (col < cols-12) {				
					Cell cell = new Cell(new Phrase(" "));
					cell.setBorder(0);
					cell.setNoWrap(true);	
					table.addCell(cell);
				}				
			}
			
			for (int col = 0; col < footerCols; col++) {

					
				// get the formatted text (not the raw value) from the cell
				TableCellRenderer cellRend = footerTable.getCellRenderer(row, col);
				Object value = null;
				if (totalRows != null) {
					value = ((Vector) totalRows.get(row)).get(col); 
				} else {
					value = footerTable.getValueAt(row, col);
				}
				Component comp = cellRend.getTableCellRendererComponent(footerTable, value,false, false, row, col);	
				
				DefaultTableCellRenderer dtcr = (DefaultTableCellRenderer) comp;
				String formattedValue = dtcr.getText();
				// write to pdf file
				
				if (col < cols-12) {
					Chunk chunk = new Chunk(formattedValue, new Font(baseFont, 8, Font.NORMAL, Color.BLACK));
					Cell cell = new Cell(new Phrase(chunk));		
					cell.setBorder(Cell.TOP);
					cell.setNoWrap(true);
					if (dtcr.getHorizontalAlignment() == DefaultTableCellRenderer.RIGHT) {
						cell.setHorizontalAlignment(Cell.ALIGN_RIGHT);					
					} 		
					cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
					cell.setBackgroundColor(UIConstants.HIGHLIGHT_BACKGROUND_REPORT_FOOTER);
					table.addCell(cell);
				}
			}
		}
		
		/**
		 * Write the last page
		 */
		if (rowCounter > 0) {	
			rowCounter = 0;
			pageCounter++;
			
			if (pageCounter > 1) {
				// write a new page
				document.newPage();
			}
			// write the last table to the pdf file
			document.add(table);
		}

		// The returned table may already have been added to the document.
		return table;
	}



	/**
	 * Given a value, returns a barcoded pdf cell
	 * 
	 * @param formattedValue the text to encode
	 * @return a cell holding the barcode image
	 * @throws BadElementException
	 */
	private Cell getCellContainingBarcode(String formattedValue) throws BadElementException {

		// pdfWriter must be set before this is called. The Code 39 barcode hides the start/stop
		// characters in its printed text.
		PdfContentByte cb = pdfWriter.getDirectContent();
		Barcode barcode = new Barcode39();		
		barcode.setStartStopText(false);
		barcode.setCode(formattedValue); 
		barcode.setBarHeight(15);		
		Image barcodeImage = barcode.createImageWithBarcode(cb, null, null);
		
		Chunk chunk = new Chunk(barcodeImage, 0, 0);
		Cell cell = new Cell(new Phrase(chunk));		
		cell.setBorder(0);
		cell.setHorizontalAlignment(Cell.ALIGN_LEFT);
		cell.setLeading(19f);
		
		return cell;
		
	}
	
	
	/**
	 *  Every time a new page is created, we can create a new Table, write the the headings and 
	 *  the table cannot split over pages. Nice :)
	 */
	@Override
	public Table createPdfTableAndSetHeadings(int cols, float[] colWidthPercs, SelectionTable jtable, BaseFont baseFont) throws BadElementException {
		// The PDF table has cols-12 columns because the last 12 source columns share the second
		// line of each record.
		Table table = new Table((cols-12), rowsPerPage);
		
		// set the widths for each column
		table.setWidths(colWidthPercs);
		table.setBorder(0);
		table.setPadding(.3f);
		table.setSpacing(1f);		
		table.setWidth(100f);
		int realColCount = 0;
		
		/**
		 * Write the table heading lines
		 */
		for (int col = 0; col < cols; col++) {					

			String value = jtable.getColumnModel().getColumn(col).getHeaderValue().toString();	
			
			// Column cols-13 gets a banner heading that spans the 12 columns of the second line.
			if (col == cols - 13) {
				value = "Average Nett Customer Spend - Current Year over Previous Year";
			}

			if (col < cols) {

				Chunk chunk = new Chunk(value, new Font(baseFont, 8, Font.ITALIC, Color.BLACK));
				Cell cell = new Cell(new Phrase(chunk));				
				cell.setBorder(0);
				cell.setVerticalAlignment(Cell.ALIGN_TOP);
				cell.setLeading(8); // adjust spacing between lines
				// right align the heading if the column's values are right aligned
				TableCellRenderer cellRend = jtable.getCellRenderer(0, col);
				Component comp = cellRend.getTableCellRendererComponent(jtable, jtable.getValueAt(0, col),false, false, 0, col);			
				DefaultTableCellRenderer dtcr = (DefaultTableCellRenderer) comp;		
				if (dtcr.getHorizontalAlignment() == DefaultTableCellRenderer.RIGHT) {
					cell.setHorizontalAlignment(Cell.ALIGN_RIGHT);					
				} 

				// With 32 columns, columns 0 and 1 span both heading rows. Columns 2 to 4 sit on
				// row 1 under "Current Year" and columns 5 to 7 under "Previous Year", each label
				// spanning 3 columns on row 0.
				if (col < cols-24) {
					if (col == cols - 30) {
						Chunk chunk1 = new Chunk("Current Year", new Font(baseFont, 8, Font.ITALIC, Color.BLACK));
						Cell cell1 = new Cell(new Phrase(chunk1));				
						cell1.setBorder(0);
						cell1.setVerticalAlignment(Cell.ALIGN_TOP);
						cell1.setLeading(8); // adjust spacing between lines
						cell1.setColspan(3);
						cell1.setHorizontalAlignment(Cell.ALIGN_CENTER);
						table.addCell(cell1, 0, realColCount);
					} else if (col == cols - 27) {
						Chunk chunk1 = new Chunk("Previous Year", new Font(baseFont, 8, Font.ITALIC, Color.BLACK));
						Cell cell1 = new Cell(new Phrase(chunk1));				
						cell1.setBorder(0);
						cell1.setVerticalAlignment(Cell.ALIGN_TOP);
						cell1.setLeading(8); // adjust spacing between lines
						cell1.setColspan(3);
						cell1.setHorizontalAlignment(Cell.ALIGN_CENTER);
						table.addCell(cell1, 0, realColCount);
					}
					cell.setRowspan(col < cols-30 ? 2 : 1);
					cell.setBackgroundColor(UIConstants.HIGHLIGHT_BACKGROUND_REPORT_HEADER);					
					table.addCell(cell, col < cols-30 ? 0 : 1, realColCount);
				} else if (col < cols-12) {
					if (col == cols-13) {
						realColCount = cols-24;
						cell.setColspan(12);
						cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
						table.addCell(cell, 0, realColCount);							
					}
				} else {
					// The last 12 headings go on row 1 under the banner, starting again at PDF
					// column cols-24.
					if (col == cols-12) {
						realColCount = cols-24;
					}
					cell.setHorizontalAlignment(Cell.ALIGN_RIGHT);	
					cell.setBackgroundColor(UIConstants.HIGHLIGHT_BACKGROUND_REPORT_HEADER);					
					table.addCell(cell, 1, realColCount);	
				}
				
				realColCount++;				
	
			}

			
			// Headings go to the clipboard only while the first table is built.
			if (clipboardContents != null && pageCounter == 0) {
				clipboardContents.append(value);
				if (col < cols-1) {
					clipboardContents.append("\t");
				}
			}

		} 
		
		if (clipboardContents != null && pageCounter == 0) {
			clipboardContents.append("\n");
			clipboardContents.append("\n");
		}
				
		// Rows 0 and 1 are marked as the table's header rows.
		table.setLastHeaderRow(1);
		return table;
	}
	


}
