/*
 * Renders a SelectionTable into one or more iText Table objects added to a Document, and can also
 * copy the same content to the clipboard as tab-separated text. convertJTableToPdfTable gets each
 * page table from createPdfTableAndSetHeadings and fills the body cells with each row's renderer
 * text. Once more than rowsPerPage rows have been written, it adds the table to the document and
 * starts a fresh table with headings. The two methods share the fields clipboardContents and
 * pageCounter: column headings are copied to the clipboard only while pageCounter is still zero,
 * so they appear once. A total row from the footer table is appended to the last table before that
 * table is added.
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
import com.lowagie.text.Element;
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
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class PDFWriterStyleReport extends PDFWriter {
	public PDFWriterStyleReport() {
		super();
	}

	public PDFWriterStyleReport(Rectangle pageSize, int rowsPerPage) {
		super(pageSize, rowsPerPage);
	}

	@Override
	public Table convertJTableToPdfTable(SelectionTable jtable, boolean copyContentToClipboard,
			String[] reportHeading, Document document, float[] overrideColWidthPercs,
			Vector totalRows) throws DocumentException, IOException, Exception {

		// Helvetica with WinAnsi encoding, not embedded, is used for every heading, body and
		// footer chunk.
		BaseFont baseFont = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, false);

		int cols = jtable.getModel().getColumnCount();

		// These are the default width percentages for 21 columns. They apply unless the caller
		// passes a non-empty override, and the array length should match cols for Table.setWidths.
		float colWidthPercs[] = new float[] { 7F, 7F, 4F, 4F, 4F, 4F, 7F, 6F,
				4F, 4F, 4F, 4F, 3F, 3F, 3F, 3F, 3F, 3F, 3F, 3F, 3F };

		// An empty override array keeps the defaults.
		if (overrideColWidthPercs.length > 0) {
			colWidthPercs = overrideColWidthPercs;
		}

		// Resetting this field on every call keeps clipboard text from an earlier export out of
		// this one. createPdfTableAndSetHeadings checks it for null to decide whether to copy
		// headings.
		clipboardContents = null;
		if (copyContentToClipboard) {
			clipboardContents = new StringBuffer();
			// The first three heading entries must be present and non-null, and empty ones are
			// skipped. A fourth entry is optional and may be null.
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
			if (reportHeading.length > 3) {
				if (reportHeading[3] != null && !reportHeading[3].equals("")) {
					clipboardContents.append(reportHeading[3]);
					clipboardContents.append("\n");
				}
			}
			// The blank line separates the report headings from the column headings that follow.
			clipboardContents.append("\n");
		}

		// This must be zero before the first createPdfTableAndSetHeadings call, because that
		// method writes headings to the clipboard only while pageCounter is zero.
		pageCounter = 0;

		Table table = createPdfTableAndSetHeadings(cols, colWidthPercs, jtable, baseFont);

		// Columns from index cols - rowCVCols onward are placed one row below the rest of the
		// record. With 21 columns, that means columns 6 to 20.
		int rowCVCols = 15;

		int realRowCounter = 2; // rows 0 and 1 hold the headings
		int realColCounter = 0;
		int rowCounter = 0;
		String firstThreeCols = "";

		boolean highlight = false;
		for (int row = 0; row < jtable.getRowCount(); row++) {

			for (int col = 0; col < cols; col++) {

				// Text comes from the cell renderer rather than the raw value, so the PDF and the
				// clipboard show the on-screen formatting. The cast requires each renderer
				// component to be a DefaultTableCellRenderer.
				DefaultTableCellRenderer dtcr = (DefaultTableCellRenderer) jtable.getCellRenderer(row, col).getTableCellRendererComponent(jtable, jtable.getValueAt(row, col), false, false, row, col);

				String formattedValue = dtcr.getText();
				Chunk chunk = null;
				Cell cell = null;

				if (col == 12123) {
					// printing a cheque number. print
					// as barcode 39
					cell = getCellContainingBarcode(formattedValue);
				}

				// A plain text cell is 8 pt, borderless and unwrapped, and it is right-aligned
				// only when the screen renderer is.
				if (cell == null) {

					chunk = new Chunk(formattedValue, new Font(baseFont, 8, Font.NORMAL, Color.BLACK));

					Phrase phrase = new Phrase(chunk);
					cell = new Cell(phrase);
					if (dtcr.getHorizontalAlignment() == SwingConstants.RIGHT) {
						cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
					}

					cell.setBorder(0);
					cell.setNoWrap(true);
					cell.setVerticalAlignment(Element.ALIGN_TOP);
					// A leading of 9 points, just above the 8-point font size, keeps body lines
					// compact.
					cell.setLeading(9);
				}

				if (col < cols - rowCVCols) {
					table.addCell(cell, realRowCounter, realColCounter);
				} else {
					table.addCell(cell, realRowCounter + 1, realColCounter); // new
																				// row
				}

				// Clipboard values are tab-separated, with no tab after the last column.
				if (clipboardContents != null) {
					clipboardContents.append(formattedValue);
					if (col < cols - 1) {
						clipboardContents.append("\t");
					}

				}

				realColCounter++;
				// After the third column, placement moves down one row and back to column 0. With
				// 21 columns, cells 0–2 land on row r, cells 3–5 on row r+1, and cells 6–20 on row
				// r+2 starting at column 3.
				if (col == 2) {
					realColCounter = 0;
					realRowCounter++;
				}
			}
			highlight = !highlight;
			if (clipboardContents != null) {

				clipboardContents.append("\n");
			}
			realColCounter = 0;
			rowCounter++;
			realRowCounter++;

			// With rowsPerPage 20, the table is added after the 21st record. newPage is skipped
			// for the first table, so it follows whatever is already on the current page.
			if (rowCounter > rowsPerPage) {
				// new page
				rowCounter = 0;
				realRowCounter = 2;
				pageCounter++;
				if (pageCounter > 1) {
					document.newPage();
				}
				document.add(table);

				table = createPdfTableAndSetHeadings(cols, colWidthPercs, jtable, baseFont); // reset
																								// the
																								// table
																								// with
																								// column
																								// headings
			}

		}

		// The clipboard is filled before the footer is processed, so the total row is never
		// copied.
		if (clipboardContents != null) {
			StringHelper.copyToClipboard(clipboardContents.toString());
		}

		JTable footerTable = jtable.getFooterTable();
		int footerCols = footerTable.getColumnCount();
		// Only footer row 0 is printed. A spacer row comes first, with one blank cell for each
		// footer column before cols - rowCVCols.
		if (jtable.isShowTotalRow() && footerTable.getRowCount() > 0) {
			int row = 0;
			// Incrementing here ensures that a table holding only the footer, after a page was
			// just flushed, is still added below.
			rowCounter++;
			// a blank spacer row, then the footer row
			for (int col = 0; col < footerCols; col++) {
				if (col < cols - rowCVCols) {
					Cell cell = new Cell(new Phrase(" "));
					cell.setBorder(0);
					cell.setNoWrap(true);
					table.addCell(cell);
				}
			}

			for (int col = 0; col < footerCols; col++) {

				TableCellRenderer cellRend = footerTable.getCellRenderer(row, col);
				Component comp = cellRend.getTableCellRendererComponent(footerTable, footerTable.getValueAt(row, col), false, false, row, col);
				DefaultTableCellRenderer dtcr = (DefaultTableCellRenderer) comp;

				String formattedValue = dtcr.getText();

				if (col < cols - rowCVCols) {
					Chunk chunk = new Chunk(formattedValue, new Font(baseFont, 8, Font.NORMAL, Color.BLACK));

					Cell cell = new Cell(new Phrase(chunk));
					// The top border and footer background set the totals line apart from the body
					// rows.
					cell.setBorder(Cell.TOP);
					cell.setNoWrap(true);
					if (dtcr.getHorizontalAlignment() == SwingConstants.RIGHT) {
						cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
					}
					cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
					cell.setBackgroundColor(UIConstants.HIGHLIGHT_BACKGROUND_REPORT_FOOTER);
					table.addCell(cell);
				}

			}

		}

		// This adds the last, partly filled table. If the final page was flushed in the loop and
		// there is no footer, or the SelectionTable is empty with no footer, nothing more is
		// added.
		if (rowCounter > 0) {
			rowCounter = 0;
			pageCounter++;
			if (pageCounter > 1) {
				document.newPage();
			}
			document.add(table);
		}
		// The returned table is the last one built, and it was not added to the document when
		// rowCounter was zero.
		return table;
	}

	/**
	 * Draws the value as a Code 39 image with no start/stop text and bar height 15, using the
	 * direct content of the inherited pdfWriter, so that writer must already exist.
	 */
	private Cell getCellContainingBarcode(String formattedValue) throws BadElementException {
		PdfContentByte cb = pdfWriter.getDirectContent();

		Barcode code39 = new Barcode39();
		code39.setStartStopText(false);
		code39.setCode(formattedValue);
		code39.setBarHeight(15);
		Image barcodeImage = code39.createImageWithBarcode(cb, null, null);
		Chunk chunk1 = new Chunk(barcodeImage, 0, 0);

		Cell cell = new Cell(new Phrase(chunk1));
		cell.setBorder(0);
		cell.setHorizontalAlignment(Element.ALIGN_LEFT);
		cell.setLeading(19); // increase row height

		return cell;
	}

	/**
	 * Builds a fresh table sized for rowsPerPage rows with two heading rows, borderless, at 100%
	 * width.
	 */
	@Override
	public Table createPdfTableAndSetHeadings(int cols, float[] colWidthPercs,
			SelectionTable jtable, BaseFont baseFont) throws BadElementException {
		Table table;
		table = new Table(cols, this.rowsPerPage);
		table.setWidths(colWidthPercs);
		table.setBorder(Cell.NO_BORDER);
		table.setPadding(0.3f);
		table.setSpacing(1.0f);
		table.setWidth(100F);

		int realColCount = 0;

		for (int col = 0; col < cols; col++) {

			// Heading text is read from the column model by index, up to the model's column count.
			String value = jtable.getColumnModel().getColumn(col).getHeaderValue().toString();
			Chunk chunk = new Chunk(value, new Font(baseFont, 8, Font.ITALIC, Color.BLACK));

			Cell cell = new Cell(new Phrase(chunk));
			cell.setBorder(Cell.NO_BORDER);
			cell.setVerticalAlignment(Element.ALIGN_TOP);
			cell.setLeading(8);

			// Alignment is taken from the renderer of body row 0, when jtable has at least one
			// row.
			if (jtable.getRowCount() > 0) {
				TableCellRenderer cellRend = jtable.getCellRenderer(0, col);
				Component comp = cellRend.getTableCellRendererComponent(jtable, jtable.getValueAt(0, col), false, false, 0, col);
				DefaultTableCellRenderer dtcr = (DefaultTableCellRenderer) comp;
				if (dtcr.getHorizontalAlignment() == SwingConstants.RIGHT) {
					cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
				}
			}

			// The last 15 columns go on heading row 1 and the others on row 0, at their own column
			// index. With 21 columns, headings 0–5 sit on row 0 in columns 0–5, and headings 6–20
			// on row 1 in columns 6–20, where heading 6 is right-aligned.
			int lastCount = 15;
			if (col < cols - lastCount) {
				cell.setBackgroundColor(UIConstants.HIGHLIGHT_BACKGROUND_REPORT_HEADER);
				table.addCell(cell, 0, realColCount); // heading row
			}
			else if (col < cols - lastCount) {
				cell.setHorizontalAlignment(Element.ALIGN_CENTER);
				table.addCell(cell, 0, realColCount); // heading row
			} else {
				if (col == cols - lastCount) {
					cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
				}
				cell.setBackgroundColor(UIConstants.HIGHLIGHT_BACKGROUND_REPORT_HEADER);
				table.addCell(cell, 1, realColCount); // new row
			}
			realColCount++;
			// Headings reach the clipboard only on the first build, because pageCounter is already
			// at least 1 when later page tables are created.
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

		// This marks rows 0 and 1 as the table's header rows.
		table.setLastHeaderRow(1);
		return table;
	}

}
