/*
 * Builds a PDF of printable cards from a list of records, where each record is a quantity followed
 * by the lines of one card. writePDF opens a numbered file under reports and, for each copy of
 * each record, fills one column of a table with blank header cells, one styled cell per line and
 * blank footer cells. Columns fill from left to right, and once numCardsAcross cards are placed
 * the table is added to the document and createTable supplies a fresh one. Card text also collects
 * in the inherited clipboard buffer. The method returns the new file, or null on empty input or
 * any failure.
 */
package co.obvanex.model.utils;

import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.persistence.Cards;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Cell;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.PageSize;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Writes data in an ArrayList to PDFCards file.
 */
public class PDFWriterCards extends PDFWriter {



	public PDFWriterCards() {
	
	}
	
	
	
	
	/**
	 * Write data to card formatted PDF file.
	 * Format is:
	 * print qty, line 1, line 2, ... line n
	 * Multiple cards are written to a pdf page.
	 */
	public File writePDF(ArrayList data, boolean copyContentToClipboard,
			String cardName, int numCardsToPrint, int numCardsAcross, int rowsPerCard, int numRowsHeader, int numRowsFooter, String fontName, int baseFontSize) {
		
		// Returning here happens before any file or directory is created.
		if (data.size() == 0) {
			return null;
		}
				
		boolean showDividersBetweenCards = false;
		clipboardContents = new StringBuffer();
		Font baseFont = FontFactory.getFont(fontName);
		String fileName = "";
		// Uses an A4 page with zero margins on every side, so the card tables span the full page
		// width.
		Document document = new Document(PageSize.A4, 0, 0, 0, 0);
		
		/**
		 * Start writing the PDF document
		 */
		try {			
			
			/**
			 * Make sure the reports directory exists
			 */
			if (!new File("reports").exists()) {
				new File("reports").mkdir();
			}
			
			/** 
			 * Get the report file name
			 * name it cardsNNN.pdf where NNN is a number
			 * The number will increase until a unique filename is found.
			 */
			boolean fileInUse = true;
			int fileNumber = 0;
			// Tries cards1.pdf, cards2.pdf and so on, moving on only when FileOutputStream cannot
			// open the name; if cards51.pdf also fails, the thrown Exception is caught below and
			// null is returned.
			while (fileInUse) {
				try {
					fileNumber++;
					fileName = "reports/cards" + fileNumber + ".pdf";
					pdfWriter = PdfWriter.getInstance(document, new FileOutputStream(fileName));
					fileInUse = false;
				} catch (FileNotFoundException fnfe) {
					if (fileNumber > 50) {
						throw new Exception("Cannot write report file.");
					}
					continue;
				}	
			}
			
			forceNewPageLastValue = null;// set to null so that a new page is not forced
			pageCounter = 0;
			
			document.open();
			
			/**
			 * Create a Table
			 */			
			Table cardsTable = null;
			// Each card is one table column this many cells tall; with one header row, five card
			// rows and one footer row that gives 7, and the table is created with 6 rows.
			int rowsToDrawPerCard = numRowsHeader + Cards.getRowsPerCard(cardName) + numRowsFooter; 
			int tableRows = rowsToDrawPerCard - 1;
			float spaceBetweenCells = Cards.getSpaceBetweenCells(cardName);
			cardsTable = createTable(numCardsAcross, tableRows, spaceBetweenCells);// create an empty table				

			/**
			 * Set the margins
			 */			
			document.setMargins(0, 0, 0, 0);
			
			/**
			 * Add recordset data to the table.
			 */
			int cols = ((ArrayList) data.get(0)).size();
			// Kept outside the record loop, so copies of different records share the same strip;
			// for example, a record with quantity 2 followed by one with quantity 2 and three
			// across fills columns 0, 1 and 2, then starts a new strip at column 0.
			int realColCounter = 0;

			for (int row = 0; row < data.size(); row++) {
				ArrayList fields = (ArrayList) data.get(row);
				
				// Parsed through Float so a value such as "3.0" is accepted; "2.9" truncates to 2,
				// zero or negative prints nothing, and non-numeric text throws, which ends the
				// whole report with null.
				int qty = (int) Float.parseFloat("" + fields.get(0));

				/**
				 * Print qty of this card, eg 20 location cards are required by the user.
				 */
				for (int j = 0; j < qty; j++) {
				
					/**
					 * Draw header rows in table
					 */
					int realRowCounter = 0;
					for (int headerRow = 0; headerRow < numRowsHeader; headerRow++) {
						Chunk chunk = new Chunk("  ", new Font(baseFont.getBaseFont(), baseFontSize, Font.BOLD, Color.BLACK));
						Cell cell = new Cell(new Phrase(chunk));				
						
						if (showDividersBetweenCards && headerRow == 0) {
							cell.setBorder(Cell.TOP);
							cell.setBorderColor(Color.LIGHT_GRAY);
						} else {
							cell.setBorder(Cell.NO_BORDER);
						}
						
						cell.setVerticalAlignment(Cell.ALIGN_TOP);
						cell.setHorizontalAlignment(Cell.ALIGN_CENTER);

						cardsTable.addCell(cell, realRowCounter++, realColCounter);					
					}
					
					/**
					 * Draw body of card
					 */
					for (int col = 1; col < cols; col++) {					
						
						// Fields from index 1 onward are the card lines, and line index col
						// selects the colour and size offset from Cards; a null field turns into
						// the text "null", which is printed as a blank.
						String valuePart = "" + fields.get(col);	
						if (valuePart.equals("null")) {
							valuePart = " ";
						}
						
						Color colour = Cards.getColour(cardName, col);
						int cardLineSizeOffset = Cards.getSizeOffset(cardName,col);
						
						Chunk chunk = new Chunk(valuePart, new Font(baseFont.getBaseFont(), baseFontSize+cardLineSizeOffset, Font.NORMAL, colour));
						Cell cell = new Cell(new Phrase(chunk));	
						
						if (showDividersBetweenCards && (numRowsFooter == 0) && (col == (cols-1))) {
							cell.setBorder(Cell.BOTTOM);
							cell.setBorderColor(Color.LIGHT_GRAY);
						} else {
							cell.setBorder(Cell.NO_BORDER);
						}
						
						cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
						cell.setHorizontalAlignment(Cell.ALIGN_CENTER);

						cardsTable.addCell(cell, realRowCounter++, realColCounter);						
						// The buffer is never cleared, so each copy to the clipboard after a card
						// holds the text of every card written so far.
						clipboardContents.append(valuePart);
						clipboardContents.append("\n");					
					}
					
					/**
					 * Draw footer rows in table
					 */
					for (int footerRow = 0; footerRow < numRowsFooter; footerRow++) {
						Chunk chunk = new Chunk("   ", new Font(baseFont.getBaseFont(), baseFontSize, Font.BOLD, Color.BLACK));
						Cell cell = new Cell(new Phrase(chunk));		

						if (showDividersBetweenCards && footerRow == (numRowsFooter-1) ) {
							cell.setBorder(Cell.BOTTOM);
							cell.setBorderColor(Color.LIGHT_GRAY);
						} else {
							cell.setBorder(Cell.NO_BORDER);
						}

						
						cell.setVerticalAlignment(Cell.ALIGN_TOP);
						cell.setHorizontalAlignment(Cell.ALIGN_CENTER);

						cardsTable.addCell(cell, realRowCounter++, realColCounter);					
					}					
					
					if (copyContentToClipboard && clipboardContents != null) {
						StringHelper.copyToClipboard(clipboardContents.toString());
					}
					
					realColCounter++;
					// A full strip of numCardsAcross cards is written and replaced; with 3 across
					// and 7 cards, two full tables are added here and the last card is handled
					// after the loop.
					if (realColCounter == numCardsAcross) {
						realColCounter = 0;
						
						document.add(cardsTable);
						cardsTable = createTable(numCardsAcross, tableRows, spaceBetweenCells);
					}
				}
			} // end of rows

			// Adds the final partial strip; the auto-filled empty cells pad its unused columns.
			if (realColCounter > 0) {
				document.add(cardsTable);
			}
			

			
					
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			/**
			 * Close the PDF file
			 */
			try{
				// The document is only open if document.open() was reached, so closing is skipped
				// when the file could not be created.
				if(document.isOpen()){
					document.close();
				}
			}catch(Exception e){
				System.out.println("Error: " + e.getMessage());
			}
		}
		
		// The path is relative to the current working directory.
		return new File(fileName);
		
	}


	private Table createTable(int numCardsAcross, int tableRows, float spaceBetweenCells) throws BadElementException {
		Table cardsTable;
		cardsTable = new Table(numCardsAcross, tableRows);
		cardsTable.setWidth(100);
		// Auto-filling empty cells lets a strip holding fewer than numCardsAcross cards still
		// render as a complete table.
		cardsTable.setAutoFillEmptyCells(true);
		cardsTable.setBorder(Rectangle.NO_BORDER);
		cardsTable.setTableFitsPage(true);
		cardsTable.setSpaceBetweenCells(spaceBetweenCells); 
		cardsTable.setSpaceInsideCell(2); 	
		cardsTable.setDefaultCellBorder(Cell.NO_BORDER);	

		return cardsTable;
	}

	
	




	

}
