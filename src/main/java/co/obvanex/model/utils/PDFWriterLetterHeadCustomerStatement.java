/*
 * Builds a customer statement PDF on a letterhead with the iText (lowagie) API, specialising the
 * letterhead writer's hooks. writeReportHeader lays out a three-column header table from the
 * current table row: the customer address on the left, the vendor address and account details on
 * the right. It installs that table as the repeating page header and adds a timestamped,
 * page-numbered footer. applyForcedFooter totals the aged-debt columns over a row range into a
 * one-row SelectionTable and builds footTable with the amount due. writeFootnote adds footTable
 * only once applyForcedFooter has run, and getDebtFormat reads the debtAnalysisTable field that
 * applyForcedFooter fills.
 */
package co.obvanex.model.utils;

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
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.BaseFont;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class PDFWriterLetterHeadCustomerStatement extends PDFWriterLetterHead {

  /**
   * Held for callers through the getter and setter; no other code here reads it.
   */
  String documentRefPrefix = "";
  /**
   * Rebuilt from scratch on every writeReportHeader call, so each statement gets its own header.
   */
  Table headerTable = null;
  /**
   * Taken from column 0 of the current row, or "[Not Specified]" when reading the customer columns
   * throws.
   */
  String companyName = null;
  /**
   * One-row table of aged-debt totals; applyForcedFooter fills it and getDebtFormat then reads it,
   * so that call order is required.
   */
  SelectionTable debtAnalysisTable = null;
  /**
   * Stays null until applyForcedFooter runs, which tells writeFootnote whether there is anything
   * to print.
   */
  Table footTable = null;

  public PDFWriterLetterHeadCustomerStatement(PersistenceManager pm, Rectangle pageSize, int rowsPerPage, float padding, int[] hideColumns, float tableWidth,
      int forceNewPageOnValueChangeForCol) {
    super(pm, pageSize, rowsPerPage, padding, hideColumns, tableWidth, forceNewPageOnValueChangeForCol);
  }

  @Override
  public void writeReportHeader(String[] reportHeading, Document document, boolean copyContentsToClipboard, JTable jtable, int currentRow)
      throws DocumentException, IOException, Exception {
    // Only the page footer's text uses this font.
    BaseFont baseFont = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, false);

    if (copyContentsToClipboard) {
      // Starts a fresh clipboard buffer for each statement, so one customer's text is not mixed
      // with another's.
      clipboardContents = new StringBuffer();
    }

    /* the headerTable is made up of 3 columns and the number of rows we require */
    int border = 0;
    int halign = Element.ALIGN_LEFT;
    int valign = Element.ALIGN_TOP;
    float leading = 8f;
    int fontStyle = Font.NORMAL;
    int fontSize = 10;

    // Three columns and fourteen rows to start with; cells are placed by explicit row and column
    // further down.
    headerTable = new Table(3, 14);
    headerTable.setBorder(border);
    headerTable.setPadding(1);
    headerTable.setSpacing(1);
    headerTable.setWidth(95f);
    // Placement by row and column leaves gaps, so empty cells are auto-filled to keep the grid
    // whole.
    headerTable.setAutoFillEmptyCells(true);
    headerTable.setDefaultCellBorder(border);
    headerTable.setDefaultLayout(buildCell("", border, leading, valign, halign, 8, fontStyle, Color.BLACK));
    headerTable.setAlignment(Table.ALIGN_RIGHT);

    // The letterhead always uses vendor row 1 and its first address.
    Hashtable vendorRow = pm.getVendor().getRow(1);
    String aliasVendor = pm.getVendor().getAlias() + ".";
    Hashtable addressRow = pm.getVendor().getVendorAddress(1);
    String aliasAddress = pm.getAddress().getAlias() + ".";
    // With no vendor address, an address map holding only a blank first line stands in, so the
    // later get calls still have a map to read.
    if (addressRow == null) {
      addressRow = new Hashtable();
      addressRow.put(aliasAddress + "address_line1", "");
    }

    boolean gotLogo = false;

    // Attempt to add document header logo
    if (new File(DOCUMENT_HEADER_IMAGE).exists()) {
      Image jpeg = Image.getInstance(DOCUMENT_HEADER_IMAGE);
      Cell imgCell = new Cell(jpeg);
      headerTable.addCell(imgCell, 0, 2);
      gotLogo = true;
    }

    // customer details go in the left column, starting at row 6
    int rowCounter = 6;
    int column = 0;
    try {
      // company name is the first column of the current row
      companyName = "" + jtable.getValueAt(currentRow, 0);

      if (!isEmptyString("" + companyName)) {
        headerTable.addCell(buildCell("          " + companyName, border, leading, valign, halign, fontSize, fontStyle, Color.BLACK, 2), rowCounter++,
            column);
      }

      if (!isEmptyString("" + jtable.getValueAt(currentRow, 1))) {
        headerTable.addCell(buildCell("          " + jtable.getValueAt(currentRow, 1), border, leading, valign, halign, fontSize, fontStyle, Color.BLACK, 2),
            rowCounter++, column);
      }
      if (!isEmptyString("" + jtable.getValueAt(currentRow, 2))) {
        headerTable.addCell(buildCell("          " + jtable.getValueAt(currentRow, 2), border, leading, valign, halign, fontSize, fontStyle, Color.BLACK, 2),
            rowCounter++, column);
      }
      if (!isEmptyString("" + jtable.getValueAt(currentRow, 3))) {
        headerTable.addCell(buildCell("          " + jtable.getValueAt(currentRow, 3), border, leading, valign, halign, fontSize, fontStyle, Color.BLACK, 2),
            rowCounter++, column);
      }
      if (!isEmptyString("" + jtable.getValueAt(currentRow, 4))) {
        headerTable.addCell(buildCell("          " + jtable.getValueAt(currentRow, 4), border, leading, valign, halign, fontSize, fontStyle, Color.BLACK, 2),
            rowCounter++, column);
      }
      if (!isEmptyString("" + jtable.getValueAt(currentRow, 5))) {
        headerTable.addCell(buildCell("          " + jtable.getValueAt(currentRow, 5), border, leading, valign, halign, fontSize, fontStyle, Color.BLACK, 2),
            rowCounter++, column);
      }
    } catch (Exception ee) {
      // A failure part way through keeps the cells already added; only the stored name falls back.
      companyName = "[Not Specified]";
    }

    /* right justified cells */
    halign = Element.ALIGN_RIGHT;
    fontStyle = Font.NORMAL;

    // add company header
    rowCounter = 0;
    // The vendor address fills the right column from row 1 down. Row 0 is kept for the logo or the
    // name, which is why rowCounter is advanced even when nothing is placed there.
    column = 2;

    if (!gotLogo) {
      // A configured header company name wins over the vendor description.
      if (DOCUMENT_HEADER_COMPANYNAME != null && !DOCUMENT_HEADER_COMPANYNAME.equals("")) {
        headerTable.addCell(buildCell("" + DOCUMENT_HEADER_COMPANYNAME, border, leading, valign, halign, fontSize, Font.BOLDITALIC, Color.BLACK), rowCounter, column);
      } else {
        headerTable.addCell(buildCell("" + vendorRow.get(aliasVendor + "vendor_description"), border, leading, valign, halign, fontSize, Font.BOLDITALIC, Color.BLACK), rowCounter, column);
      }
    }

    rowCounter++;
    // The first address line is always printed, even when blank, unlike the optional lines below
    // it.
    headerTable.addCell(buildCell("" + addressRow.get(aliasAddress + "address_line1"), border, leading, valign, halign, fontSize, fontStyle, Color.BLACK), rowCounter++, column);

    if (!isEmptyString("" + addressRow.get(aliasAddress + "address_line2")))
      headerTable.addCell(buildCell("" + addressRow.get(aliasAddress + "address_line2"), border, leading, valign, halign, fontSize, fontStyle, Color.BLACK), rowCounter++, column);

    if (!isEmptyString("" + addressRow.get(aliasAddress + "address_line3")))
      headerTable.addCell(buildCell("" + addressRow.get(aliasAddress + "address_line3"), border, leading, valign, halign, fontSize, fontStyle, Color.BLACK), rowCounter++, column);

    if (!isEmptyString("" + addressRow.get(aliasAddress + "county")))
      headerTable.addCell(buildCell("" + addressRow.get(aliasAddress + "county"), border, leading, valign, halign, fontSize, fontStyle, Color.BLACK), rowCounter++, column);

    if (!isEmptyString("" + addressRow.get(aliasAddress + "post_code")))
      headerTable.addCell(buildCell("" + addressRow.get(aliasAddress + "post_code"), border, leading, valign, halign, fontSize, fontStyle, Color.BLACK), rowCounter++, column);

    if (!isEmptyString("" + addressRow.get(aliasAddress + "telephone")))
      headerTable.addCell(buildCell("Tel: " + addressRow.get(aliasAddress + "telephone"), border, leading, valign, halign, fontSize, fontStyle, Color.BLACK), rowCounter++, column);

    if (!isEmptyString("" + addressRow.get(aliasAddress + "fax")))
      headerTable.addCell(buildCell("Fax: " + addressRow.get(aliasAddress + "fax"), border, leading, valign, halign, fontSize, fontStyle, Color.BLACK), rowCounter++, column);

    if (!isEmptyString("" + addressRow.get(aliasAddress + "web_address")))
      headerTable.addCell(buildCell("Web: " + addressRow.get(aliasAddress + "web_address"), border, leading, valign, halign, fontSize, fontStyle, Color.BLACK), rowCounter++, column);

    SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy");
    String accountRef = "";
    String docRef = "";
    String terms = "";

    // Column 6 supplies the account reference and column 10 the credit days, so a value of 30
    // prints as "30 days". If either column is missing, the exception is swallowed and the value
    // stays blank.
    try {
      if (jtable.getValueAt(currentRow, 6) != null) {
        accountRef = "" + jtable.getValueAt(currentRow, 6);
      }
      if (jtable.getValueAt(currentRow, 10) != null) {
        terms = jtable.getValueAt(currentRow, 10) + " days";
      }
    } catch (Exception e) {
      // just in case column is not found
    }

    // account ref, date and terms
    Table innerTable1 = new Table(2, 1);
    Table innerTable2 = new Table(2, 1);
    Table innerTable3 = new Table(2, 1);

    innerTable1.setBorder(border);
    innerTable1.setWidths(new float[] { 40f, 60f });
    innerTable2.setBorder(border);
    innerTable2.setWidths(new float[] { 40f, 60f });
    innerTable3.setBorder(border);
    innerTable3.setWidths(new float[] { 40f, 60f });

    innerTable1.addCell(buildCell("Account Ref:", border, leading, valign, Element.ALIGN_LEFT, 8, fontStyle, Color.BLACK), 0, 0);
    innerTable1.addCell(buildCell(accountRef, border, leading, valign, Element.ALIGN_LEFT, 8, fontStyle, Color.BLACK), 0, 1);

    innerTable2.addCell(buildCell("Date:", border, leading, valign, Element.ALIGN_LEFT, 8, fontStyle, Color.BLACK), 0, 0);
    // The statement date is the current date from PersistenceCalendar, not a value from the row.
    innerTable2.addCell(buildCell(sdf.format(new PersistenceCalendar().getTime()), border, leading, valign, Element.ALIGN_LEFT, 8, fontStyle, Color.BLACK), 0, 1);

    innerTable3.addCell(buildCell("Credit Terms:", border, leading, valign, Element.ALIGN_LEFT, 8, fontStyle, Color.BLACK), 0, 0);
    innerTable3.addCell(buildCell(terms, border, leading, valign, Element.ALIGN_LEFT, 8, fontStyle, Color.BLACK), 0, 1);

    // Rows 10 to 12 of the right column sit below the vendor address, which needs at most eight
    // lines (rows 1 to 8).
    headerTable.insertTable(innerTable1, 10, 2);
    headerTable.insertTable(innerTable2, 11, 2);
    headerTable.insertTable(innerTable3, 12, 2);

    /* left justified cell */
    halign = Element.ALIGN_LEFT;
    fontStyle = Font.NORMAL;
    fontSize = 18;
    leading = 34f;
    valign = Element.ALIGN_TOP;

    // The title spans the two left columns of row 0, with large leading to push the customer block
    // down.
    Cell titleCell = buildCell(headerTitle, border, leading, valign, halign, fontSize, fontStyle, Color.BLACK);
    titleCell.setColspan(2);
    headerTable.addCell(titleCell, 0, 0);

    // The optional text line spans all three columns at row 14, the last row of the initial grid.
    if (headerTextLine != null) {
      halign = Element.ALIGN_LEFT;
      fontSize = 10;
      valign = Element.ALIGN_BOTTOM;
      fontStyle = Font.NORMAL;
      leading = 8f;

      Cell cell = buildCell(headerTextLine, border, leading, valign, halign, fontSize, fontStyle, Color.BLACK);
      cell.setColspan(3);
      cell.setLeading(12f);
      headerTable.addCell(cell, 14, 0);
    }

    Phrase headerPhrase = new Phrase();
    // Wrapping the table in a phrase lets HeaderFooter repeat it on every page; the false argument
    // turns page numbering off for the header.
    headerPhrase.add(headerTable);
    HeaderFooter header = new HeaderFooter(headerPhrase, false);
    header.setAlignment(Element.ALIGN_CENTER);
    header.setBorder(Rectangle.NO_BORDER);
    header.setBorderWidth(0);
    document.setHeader(header);

    sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    Chunk footerChunk1 = new Chunk("" + sdf.format(new PersistenceCalendar().getTime()) + "      Page ", new Font(baseFont, 8, Font.NORMAL, Color.BLACK));
    // In this two-phrase form the page number goes between the phrases, so the footer reads
    // timestamp, "Page" and then the number.
    HeaderFooter footer = new HeaderFooter(new Phrase(footerChunk1), new Phrase(" "));
    footer.setAlignment(Element.ALIGN_RIGHT);
    footer.setBorder(0);
    document.setFooter(footer);
  }

  /**
   * Statements print no header note, so this hook does nothing.
   */
  @Override
  public void writeHeaderNote(Document document) throws DocumentException {
  }

  @Override
  protected int convertJTableFooter(SelectionTable jtable, Vector totalRows, BaseFont baseFont, Table table, int totalRow) throws BadElementException {
    // Returning 0 adds no totals rows to the main table; the debt totals go into the footnote
    // instead.
    return 0;
  }

  @Override
  public void writeFootnote(Document document) throws DocumentException {
    if (footTable != null) {
      // The empty paragraph separates the body from the footer table.
      document.add(new Paragraph());
      document.add(footTable);
    }
  }

  @Override
  protected int applyForcedFooter(Document document, SelectionTable jtable, int startRow, int endRow, BaseFont baseFont, Table table) throws Exception {
    int rowCounter = 0;
    debtAnalysisTable = new SelectionTable();
    Vector data = new Vector();
    Vector hdr = new Vector();
    hdr.add("Current");
    hdr.add("30 Days");
    hdr.add("60 Days");
    hdr.add("90 Days");
    hdr.add("120+ Days");

    Vector dataRow = new Vector();
    BigDecimal[] c = { new BigDecimal(0), new BigDecimal(0), new BigDecimal(0), new BigDecimal(0), new BigDecimal(0) };
    BigDecimal overdue = new BigDecimal(0);
    // we iterate through the rows now and add debt analysis column values to totals
    for (int row = startRow; row <= endRow; row++) {
      // Each addend and each running total is rounded to 2 places half-even. For example, 10.005
      // becomes 10.00 and 10.015 becomes 10.02.
      overdue = overdue.add(((BigDecimal) jtable.getValueAt(row, jtable.getColumnCount() - 1)).setScale(2, BigDecimal.ROUND_HALF_EVEN)).setScale(2, BigDecimal.ROUND_HALF_EVEN);
      for (int j = 0; j < 5; j++) {
        Object o = jtable.getValueAt(row, jtable.getColumnCount() - (7 - j));
        c[j] = c[j].add(((BigDecimal) o).setScale(2, BigDecimal.ROUND_HALF_EVEN)).setScale(2, BigDecimal.ROUND_HALF_EVEN);
        // The totals are copied out only on the last row, so dataRow holds the finished sums in
        // bucket order. If startRow is greater than endRow, the loop never runs, dataRow stays
        // empty and the amount due is 0.00.
        if (row == endRow) {
          dataRow.add(c[j]);// add to vector to display in summary table
        }
      }
    }

    data.add(dataRow);
    ((DefaultTableModel) debtAnalysisTable.getModel()).setDataVector(data, hdr);

    int visibleCols = 0;
    Cell cell;
    for (int col = 0; col < jtable.getColumnCount(); col++) {
      if (!hideColumns.contains(new Integer(col))) {
        cell = new Cell(new Phrase(" "));
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setNoWrap(true);
        visibleCols++;
      }
    }

    // The total is grouped and fixed to two decimals, so 1234.5 prints as "1,234.50".
    DecimalFormat dc = new DecimalFormat("#,##0.00");
    String formattedAmountDue = dc.format(overdue.doubleValue());

    //  final footer
    Table tableFooter = new Table(3);
    Chunk chunk = new Chunk("Amount Due: ", new Font(baseFont, 12, Font.NORMAL, Color.BLACK));
    Cell cell2 = new Cell(new Phrase(chunk));
    cell2.setBorder(Rectangle.NO_BORDER);
    cell2.setNoWrap(true);
    cell2.setHorizontalAlignment(Element.ALIGN_RIGHT);
    cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
    cell2.setLeading(14f);
    tableFooter.addCell(cell2, 1, 1);
    chunk = new Chunk(formattedAmountDue, new Font(baseFont, 12, Font.NORMAL, Color.BLACK));
    cell2 = new Cell(new Phrase(chunk));
    cell2.setBorder(Rectangle.NO_BORDER);
    cell2.setNoWrap(true);
    cell2.setHorizontalAlignment(Element.ALIGN_RIGHT);
    cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
    cell2.setBackgroundColor(UIConstants.HIGHLIGHT_BACKGROUND_REPORT_FOOTER);
    cell2.setLeading(14f);
    // The amount cell is shaded with the same highlight colour as the debt table border.
    tableFooter.addCell(cell2, 1, 2);

    // add the currency description
    String currencyDescription = null;
    try {
      // When the currency lookup fails, the error is logged and the description stays null, which
      // drops the currency line.
      currencyDescription = "" + pm.getCurrency().getRow(1).get(pm.getCurrency().getAlias() + "." + "description");
    } catch (SQLException e) {
      ExceptionManager.writeToErrorLog(e);
    }

    if (currencyDescription != null) {
      chunk = new Chunk("All prices shown in " + currencyDescription, new Font(baseFont, 7, Font.NORMAL, Color.DARK_GRAY));
      cell2 = new Cell(new Phrase(chunk));
      cell2.setBorder(Rectangle.NO_BORDER);
      cell2.setNoWrap(true);
      cell2.setHorizontalAlignment(Element.ALIGN_RIGHT);
      cell2.setVerticalAlignment(Element.ALIGN_TOP);
      cell2.setLeading(5f);
      cell2.setColspan(2);
      tableFooter.addCell(cell2, 2, 1);
    }
    // getDebtFormat edits tableFooter in place, so its return value is not needed here.
    getDebtFormat(tableFooter);
    tableFooter.setWidths(new float[] { 50f, 25f, 25f });
    footTable = tableFooter;
    footTable.setWidth(90f);
    // Always 0, since rowCounter is never advanced.
    return rowCounter;
  }

  /**
   * Fills column 0 of table1 with the caption, the converted debt table and a spacer row. If the
   * conversion fails, the stack trace is printed and table1 is returned with whatever was added
   * before the error.
   */
  private Table getDebtFormat(Table table1) throws BadElementException {
    try {
      // debtAnalysis table
      Table table = new PDFWriter().convertJTableToPdfTable(debtAnalysisTable, true, new String[] {}, null, new float[] { 10f, 10f, 10f, 10f, 10f }, null);
      table.setBorder(Rectangle.BOX);
      table.setBorderColor(UIConstants.HIGHLIGHT_BACKGROUND_REPORT_FOOTER);
      table.setBorderWidth(1);
      table.setPadding(0f);
      table.setSpacing(2f);
      table.setAlignment(Table.ALIGN_RIGHT);
      BaseFont baseFont = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, false);
      Chunk chunk = new Chunk("Aged Debt Analysis", new Font(baseFont, 10, Font.NORMAL, Color.BLACK));
      Cell cell1 = new Cell(new Phrase(chunk));
      cell1.setBorder(Rectangle.NO_BORDER);
      cell1.setNoWrap(true);
      cell1.setVerticalAlignment(Element.ALIGN_MIDDLE);
      cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
      cell1.setBackgroundColor(UIConstants.HIGHLIGHT_BACKGROUND_REPORT_FOOTER);
      table1.addCell(cell1, 0, 0);

      table1.insertTable(table, 1, 0);
      table1.setWidth(90f);
      table1.setPadding(0f);
      table1.setSpacing(2f);
      table1.setBorder(Rectangle.NO_BORDER);
      // blank row with a top border below the debt analysis
      cell1 = new Cell(new Chunk(" "));
      cell1.setBorder(Rectangle.TOP);
      cell1.setBorderWidth(1);
      cell1.setBorderColor(UIConstants.HIGHLIGHT_BACKGROUND_REPORT_FOOTER);
      cell1.setNoWrap(true);
      table1.addCell(cell1, 2, 0);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return table1;
  }

  @Override
  public void applyFurtherFormatting(int col, Cell cell, boolean suppressed) {
    // The superclass formatting runs first, then these settings tighten every body cell to 8pt
    // leading and top alignment.
    super.applyFurtherFormatting(col, cell, suppressed);
    // leading
    cell.setLeading(8f);
    cell.setVerticalAlignment(Element.ALIGN_TOP);
  }

  @Override
  protected Font getFontforCol(BaseFont baseFont, int col) {
    // Column 9 uses a smaller 6pt grey font; every other column gets 8pt black.
    if (col == 9) {
      // smaller grey font for column 9
      return new Font(baseFont, 6f, Font.NORMAL, Color.DARK_GRAY);
    } else {
      return new Font(baseFont, 8f, Font.NORMAL, Color.BLACK);
    }
  }

  public String getDocumentRefPrefix() {
    return documentRefPrefix;
  }

  public void setDocumentRefPrefix(String documentRefPrefix) {
    this.documentRefPrefix = documentRefPrefix;
  }

  @Override
  public Table createPdfTableAndSetHeadings(int cols, float[] colWidthPercs, SelectionTable jtable, BaseFont baseFont) throws BadElementException {
    // Keeps the superclass headings and only adds a 1pt box border in the footer highlight colour,
    // so the body matches the debt table.
    Table table = super.createPdfTableAndSetHeadings(cols, colWidthPercs, jtable, baseFont);
    table.setBorder(Rectangle.BOX);
    table.setBorderColor(UIConstants.HIGHLIGHT_BACKGROUND_REPORT_FOOTER);
    table.setBorderWidth(1);
    return table;
  }

}
