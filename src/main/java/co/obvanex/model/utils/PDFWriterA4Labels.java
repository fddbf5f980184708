/*
 * Builds an A4 PDF sheet of labels in a grid of numA4LabelsAcross by numA4LabelsDown cells from
 * rows of data, optionally starting with blank labels so a part-used sheet can be reprinted. Each
 * data row gives a copy count in column 0 and label lines in the remaining columns; a line with a
 * "!barcode!:" prefix becomes a Code 128 image, other lines become centred text with a per-column
 * colour and size offset from A4Labels. Labels are gathered into a one-row table that is added to
 * the document whenever it fills or the last label is placed. The text of every label is also
 * collected in the inherited clipboard buffer and can be copied to the clipboard. The written file
 * is returned, or null when there is no data or writing fails.
 */
package co.obvanex.model.utils;

import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.persistence.A4Labels;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.Barcode128;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class PDFWriterA4Labels extends PDFWriter {
    /**
     * Usable page height shared out among the label rows; each cell gets this divided by the
     * number of labels down.
     */
    public static final int MAX_PAGE_HEIGHT_PIXELS = 790;

    public File writePDF(java.util.ArrayList data, boolean copyContentToClipboard, String a4LabelName, int numA4LabelsAcross,
            int numA4LabelsDown, int headerPoints, int sideMarginPoints, int skipNLabels, String fontName, int fontSize) {
        // Empty data returns null before any file or folder is created.
        if (data.size() == 0) {
            return null;
        }

        clipboardContents = new StringBuffer();

        Font font = FontFactory.getFont(fontName);

        // step 1: create a document-object
        boolean fileInUse = true;
        String fileName = "";
        int fileId = 0;

        // Side margins and top margin come from the caller; the bottom margin is zero so rows can
        // run to the page edge.
        Document document = new Document(PageSize.A4, sideMarginPoints, sideMarginPoints, headerPoints, 0);

        try {
            if (!new File("reports").exists()) {
                new File("reports").mkdir();
            }

            // find a report file name that can be written to
            while (fileInUse) {
                try {
                    // Tries reports/A4Labels1.pdf, A4Labels2.pdf and so on, moving on when a file
                    // cannot be opened, for example while open in a viewer; a failure at number 51
                    // gives up.
                    fileId++;
                    fileName = "reports/A4Labels" + fileId + ".pdf";
                    pdfWriter = PdfWriter.getInstance(document, new FileOutputStream(fileName));
                    fileInUse = false;
                } catch (FileNotFoundException fnfe) {
                    if (fileId > 50) {
                        throw new Exception("Cannot write report file.");
                    }
                }
            }

            // Inherited page state is reset so a previous document from the same writer does not
            // carry over.
            forceNewPageLastValue = null;
            pageCounter = 0;

            // step 3: we create a table and add it to the document
            document.open();

            PdfPTable table = createTable(numA4LabelsAcross);

            boolean isBarcode;
            // The field count comes from the first row, so every row is expected to have at least
            // that many columns.
            int numFields = ((java.util.ArrayList) data.get(0)).size();
            // i == -1 produces the blank labels to skip
            for (int i = -1, widthCount = 0; i < data.size(); i++) {
                java.util.ArrayList row = new java.util.ArrayList();
                int qty = 0;
                if (i < 0) {
                    if (skipNLabels > 0) {
                        for (int j = 0; j < numFields; j++) {
                            row.add("");
                        }
                        qty = skipNLabels;
                    }
                } else {
                    row = (java.util.ArrayList) data.get(i);
                    // The copy count is parsed as a float and truncated, so "2.0" or "2.7" gives 2
                    // copies and "0" gives none; non-numeric text throws and the method returns
                    // null.
                    qty = (int) Float.parseFloat(row.get(0) + "");
                }

                for (int q = 0; q < qty; q++) {
                    PdfPTable innerTable = new PdfPTable(1);

                    // Column 0 holds the quantity, so label lines start at column 1.
                    for (int col = 1; col < numFields; col++) {
                        String value = row.get(col) + "";
                        // Null fields reach here as the string "null" through concatenation and
                        // print as a blank line.
                        if (value.equals("null")) {
                            value = " ";
                        }
                        isBarcode = false;

                        // The prefix test ignores case and surrounding spaces and needs at least
                        // one character after it; a bare "!barcode!:" prints as text.
                        if (value.trim().toLowerCase().startsWith("!barcode!:") && value.trim().length() > "!barcode!:".length()) {
                            value = value.trim().substring("!barcode!:".length());
                            isBarcode = true;
                        }

                        Color colour = A4Labels.getColour(a4LabelName, col);

                        if (isBarcode) {
                            PdfContentByte cb = pdfWriter.getDirectContent();
                            Barcode128 code128 = new Barcode128();
                            code128.setCodeType(Barcode128.CODE128);
                            code128.setCode(value);
                            code128.setBarHeight(22f);
                            code128.setFont(null); // no text under the bars (iText refuses a font of size 0)

                            Image image128 = code128.createImageWithBarcode(cb, Color.black, colour);
                            image128.setAlignment(Image.ALIGN_CENTER);
                            PdfPCell cellbarcode = new PdfPCell(image128);

                            cellbarcode.setHorizontalAlignment(Element.ALIGN_CENTER);
                            cellbarcode.setBorder(Rectangle.NO_BORDER);
                            innerTable.addCell(cellbarcode);
                        } else {
                            // this is the name of an item on the label
                            int sizeOffset = A4Labels.getSizeOffset(a4LabelName, col);

                            // Text size is the base font size plus the column's offset, so
                            // fontSize 10 with offset -2 prints at 8 points.
                            Chunk chunk = new Chunk(value, new Font(font.getBaseFont(), (fontSize + sizeOffset), Font.NORMAL, colour));

                            Phrase phrase = new Phrase(chunk);

                            PdfPCell cell = new PdfPCell(phrase);

                            cell.setBorder(Rectangle.NO_BORDER);
                            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                            innerTable.addCell(cell);

                            // Only text lines go into the clipboard buffer; barcode values are
                            // left out.
                            clipboardContents.append(value);
                            clipboardContents.append("\n");
                        }
                    } // cell loop

                    PdfPCell innerCell = new PdfPCell(innerTable);
                    // Integer division: with 7 labels down each cell is 790 / 7 = 112 points high.
                    innerCell.setFixedHeight(MAX_PAGE_HEIGHT_PIXELS / numA4LabelsDown);
                    innerCell.setBorder(Rectangle.NO_BORDER);
                    table.addCell(innerCell);

                    if (copyContentToClipboard && clipboardContents != null) {
                        // The clipboard receives the whole buffer collected so far after each
                        // label, so the final copy holds every label's text.
                        StringHelper.copyToClipboard(clipboardContents.toString());
                    }

                    // A grid row is closed when it is full or on the last copy of the last row.
                    // With 3 across, 2 skipped and one row of 2 copies: the blanks make widthCount
                    // 2, copy one fills the row, copy two starts a new row that is padded with 2
                    // empty cells.
                    if (++widthCount == numA4LabelsAcross || (i == data.size() - 1 && q == qty - 1)) {
                        if (i == data.size() - 1 && q == qty - 1) {
                            // fill the rest of the last row with empty cells
                            while (widthCount < numA4LabelsAcross) {
                                PdfPTable innerTable1 = new PdfPTable(1);

                                innerCell = new PdfPCell(innerTable1);
                                innerCell.setFixedHeight(MAX_PAGE_HEIGHT_PIXELS / numA4LabelsDown);
                                innerCell.setBorder(Rectangle.NO_BORDER);
                                table.addCell(innerCell);
                                widthCount++;
                            }
                        }

                        widthCount = 0;
                        // Each grid row goes to the document as its own table, so a fresh table is
                        // started for the next row.
                        document.add(table);
                        table = createTable(numA4LabelsAcross);
                    }
                }

                // a final data row with no copies still has to add the partly filled grid row
                if (i == data.size() - 1 && qty <= 0 && widthCount > 0) {
                    while (widthCount < numA4LabelsAcross) {
                        PdfPCell emptyCell = new PdfPCell(new PdfPTable(1));
                        emptyCell.setFixedHeight(MAX_PAGE_HEIGHT_PIXELS / numA4LabelsDown);
                        emptyCell.setBorder(Rectangle.NO_BORDER);
                        table.addCell(emptyCell);
                        widthCount++;
                    }
                    document.add(table);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;

        } finally {
            try {
                // Closing the document completes the PDF file; it runs on both success and failure
                // paths.
                if (document.isOpen()) {
                    document.close();
                }
            } catch (Exception e) {
            	System.out.println("Error: " + e.getMessage());
            }
        }

        // Returned only after the loop completes; any exception in it has already returned null.
        return new File(fileName);
    }

    private PdfPTable createTable(int numA4LabelsAcross) {
        // Full page width split evenly into one column per label across.
        PdfPTable table = new PdfPTable(numA4LabelsAcross);
        table.setWidthPercentage(100);

        return table;
    }
}
