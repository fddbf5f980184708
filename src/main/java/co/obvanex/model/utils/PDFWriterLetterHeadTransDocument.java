/*
 * Renders transaction documents into an iText Document on top of PDFWriterLetterHead: the
 * letterhead page header, header and footer notes, the totals block under the line table, reworked
 * cells for two line columns, and a Code 128 barcode stamp. The documents include invoices, credit
 * notes, quotations, orders, despatch and delivery notes, stock transfers and receipts.
 * writeReportHeader reads the customer and reference values from one row of the JTable and sets
 * the shared fields isTransDeliveryDoc, sellingMode, includesAdditionalBinLocColumn,
 * includesAdditionalVatColumn, forceNettPriceMode and companyName. convertJTableFooter,
 * postAddCell, addTheCell, getFontforCol, writeStamp and writeFootnote then read those fields, so
 * writeReportHeader has to run first for each document. Delivery documents shift several column
 * indices up by one, and columnOffset moves the columns read for the order reference.
 */
package co.obvanex.model.utils;

import co.obvanex.model.TillPanelModelInterface;
import co.obvanex.model.utils.helpers.NumberHelper;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.persistence.Domain;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.Reports;
import co.obvanex.persistence.TransactionLine;
import co.obvanex.persistence.i18n;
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
import com.lowagie.text.pdf.Barcode;
import com.lowagie.text.pdf.Barcode128;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class PDFWriterLetterHeadTransDocument extends PDFWriterLetterHead {

	/**
	 * Put in front of the document-reference value that writeReportHeader prints. It stays empty
	 * unless setDocumentRefPrefix is called. writeStamp uses the sellingMode prefix instead.
	 */
	String documentRefPrefix = "";
	/**
	 * Rebuilt on every writeReportHeader call and wrapped into the page header. Column 0 holds the
	 * customer block and column 2 holds the vendor block and the nested reference tables.
	 */
	Table headerTable = null;
	/**
	 * Read from column 0 of the current row by writeReportHeader. writeFootnote prints it under
	 * the signature lines when it is non-empty.
	 */
	String companyName = null;
	/**
	 * Set true when reportHeading[0] starts with "despatch" or "delivery", ignoring case.
	 * postAddCell, addTheCell and getFontforCol then use column indices one higher, and
	 * writeReportHeader and writeStamp read the references from other columns.
	 */
	boolean isTransDeliveryDoc = false;
	/**
	 * When true, postAddCell and addTheCell treat the message column as one further right, and the
	 * message text is read two columns after theCol.
	 */
	boolean includesAdditionalBinLocColumn = false;
	/**
	 * Set in writeReportHeader for the VAT-detail invoice report. It moves the message-type column
	 * one to the right in postAddCell when there is no bin location column.
	 */
	boolean includesAdditionalVatColumn = false;
	/**
	 * Added to the column indices (32 or 29) from which writeReportHeader and writeStamp read the
	 * order reference.
	 */
	int columnOffset = 0;
	/**
	 * Taken from the ShowInvoiceVATSeperately option. convertJTableFooter then strips VAT from the
	 * carriage and sub total and prints the VAT row.
	 */
	boolean forceNettPriceMode = false;
	/**
	 * Decides the prefix that writeStamp puts in front of the barcode reference. It stays
	 * OverCounter unless the heading starts with "purchase" or "stock".
	 */
	TillPanelModelInterface.TransactionSellingMode sellingMode = TillPanelModelInterface.TransactionSellingMode.OverCounter;

	public PDFWriterLetterHeadTransDocument(PersistenceManager pm, Rectangle pageSize, int rowsPerPage, float padding) {
		super (pm, pageSize, rowsPerPage, padding);
	}

	/**
	 * Passes every argument unchanged to the parent constructor, which keeps hideColumns and the
	 * page settings used by the table-building methods.
	 */
	public PDFWriterLetterHeadTransDocument(PersistenceManager pm, Rectangle pageSize, int rowsPerPage, float padding, int[] hideColumns, float pageWidth, int forceNewPageOnValueChangeForCol) {
		super (pm, pageSize, rowsPerPage, padding, hideColumns, pageWidth, forceNewPageOnValueChangeForCol);
	}

	/**
	 * Builds the page header and footer for the transaction at currentRow of jtable. Customer
	 * lines go in column 0 from row 6, the vendor name and address go in column 2 from row 0, and
	 * the account, reference and date tables follow below them in column 2. The title goes at row
	 * 0 across columns 0 and 1. It also sets the fields that the later rendering calls read.
	 */
	public void writeReportHeader(String[] reportHeading, Document document, boolean copyContentsToClipboard, JTable jtable, int currentRow)
		throws DocumentException, java.io.IOException, java.lang.Exception {

		// Helvetica with WinAnsi encoding, not embedded. It is used for the spacer dot and the
		// footer text.
		BaseFont baseFont = ((BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, false)));

		// A fresh buffer only when copying is requested. postAddCell appends line text to
		// clipboardContents whenever it is non-null.
		if (copyContentsToClipboard) {
			clipboardContents = new StringBuffer();
		}
		final int border = 0;
		int halign = Element.ALIGN_LEFT;
		int valign = Element.ALIGN_TOP;
		float leading = 8f;
		int fontStyle = Font.NORMAL;
		int fontSize = 10;
		pm.getSystemOption().getValueInt("[ConfigurationOptions, Documentation, Layout, Templates, Receipt]");
		forceNettPriceMode = pm.getSystemOption().getValueBoolean("[ConfigurationOptions, Documentation, ShowInvoiceVATSeperately]");
		headerTable = new Table(3, 14);// sometimes more than one line for company name so 14 instead of 12
		headerTable.setWidth(95);
		headerTable.setBorder(border);
		headerTable.setPadding(1);
		headerTable.setSpacing(1);
		headerTable.setAutoFillEmptyCells(true);
		headerTable.setDefaultCellBorder(0);
		// Borderless empty 8pt cell set as the default layout, so cells that setAutoFillEmptyCells
		// adds for unused positions have no border.
		Cell cell = buildCell("", border, leading, valign, halign, 8, fontStyle, Color.BLACK);
		headerTable.setDefaultLayout(cell);
		headerTable.setAlignment(Table.ALIGN_RIGHT);
		// Vendor row 1 and its address 1 fill the right-hand block. Their keys are the table alias
		// plus a dot plus the column name, which is why aliasVendor and aliasAddress end with ".".
		Hashtable vendorRow = pm.getVendor().getRow(1);
		String aliasVendor = pm.getVendor().getAlias() + ".";
		Hashtable addressRow = pm.getVendor().getVendorAddress(1);
		String aliasAddress = pm.getAddress().getAlias() + ".";
		boolean gotLogo = false;
		// When the header image file exists, it fills row 0 of column 2 and gotLogo stops the
		// vendor name text from being written there.
		if (new File(DOCUMENT_HEADER_IMAGE).exists()) {
			Image jpeg = Image.getInstance(DOCUMENT_HEADER_IMAGE);
			Cell cell2 = new Cell(jpeg);
			headerTable.addCell(cell2, 0, 2);
			gotLogo = true;
		}
		// Customer block position: column 0, starting at row 6. Each printed line advances
		// rowCounter, so empty values leave no gap.
		int rowCounter = 6;
		int column = 0;

		// Appending "" turns any cell value, null included, into a String.
		companyName = jtable.getValueAt(currentRow, 0) + "";
		// Headings are classified by case-insensitive prefix. For example "Stock Transfer Request"
		// starts with "stock" and contains "request", so it gives StockTransferRequest, while
		// "Stock Transfer" gives StockTransfer.
		if (reportHeading[0].toLowerCase().startsWith("despatch") || reportHeading[0].toLowerCase().startsWith("delivery")) {
			isTransDeliveryDoc = true;
		}
		if (reportHeading[0].toLowerCase().startsWith("purchase")) {
			sellingMode = TillPanelModelInterface.TransactionSellingMode.PurchaseOrder;
		}
		if (reportHeading[0].toLowerCase().startsWith("stock")) {
			System.out.println("E33GF:SETTING STOCK TRANSFER");
			if (reportHeading[0].toLowerCase().contains("request")) {
				sellingMode = TillPanelModelInterface.TransactionSellingMode.StockTransferRequest;
			} else {
				sellingMode = TillPanelModelInterface.TransactionSellingMode.StockTransfer;
			}
		}
		// Uses headerTitle rather than reportHeading[0]. The invoice option applies to titles
		// starting "invoice" or "credit". When that gives false, the despatch-note option is tried
		// for titles starting "despatch" or "delivery".
		includesAdditionalBinLocColumn = pm.getSystemOption().getValueBoolean("[ConfigurationOptions, Documentation, IncludeBinLocOnInvoice]") &&
											(headerTitle.trim().toLowerCase().startsWith("invoice") || headerTitle.trim().toLowerCase().startsWith("credit"));
		if (includesAdditionalBinLocColumn == false) {
			includesAdditionalBinLocColumn = pm.getSystemOption().getValueBoolean("[ConfigurationOptions, Documentation, IncludeBinLocOnDespatchNote]") &&
										  		(headerTitle.trim().toLowerCase().startsWith("despatch") || headerTitle.trim().toLowerCase().startsWith("delivery"));
		}
		// Exact case-insensitive match against the VAT-detail report name. Any other heading
		// clears the flag, so a previous document's value is not carried over.
		if (reportHeading[0].equalsIgnoreCase(Reports.REPORT_CUSTOMER_INVOICE_VAT_DETAIL_ALL) == true) {
			includesAdditionalVatColumn = true;
		} else {
			includesAdditionalVatColumn = false;
		}
		// Delivery documents print the customer block at 13pt with leading 11. The block is
		// followed by a reset to 10pt and leading 8 for the vendor block.
		if (isTransDeliveryDoc) {
			fontSize = 13;
			leading = 11f;
		}
		String postCode = "";
		// The post code comes from column 5. "<UK>" and "<GB>" tags are removed, and any other
		// "<code>" is replaced by the description of the first country-list entry with that code.
		// For example "12345 <DE>" becomes "12345 " plus the description stored for DE, if the
		// list has such an entry.
		if (!isEmptyString(jtable.getValueAt(currentRow, 5)+"")) {
			postCode = jtable.getValueAt(currentRow, 5) + "";
			postCode = StringHelper.replace(postCode, "<UK>", "");
			postCode = StringHelper.replace(postCode, "<GB>", "");
			if (postCode.indexOf("<") > -1) {
				// Each list element is itself a Vector: index 1 holds the code that is matched and
				// index 0 holds the description that replaces the tag.
				Vector v = pm.getCountryCode().getCountryList();
				Iterator<Vector> iter = v.iterator();
				while (iter.hasNext()){
					Vector countryEl = iter.next();
					String countryCode = (String)countryEl.get(1);
					if (postCode.indexOf("<" + countryCode + ">") > -1) {
						String countryName = (String)countryEl.get(0); // 0 is description
						postCode = StringHelper.replace(postCode, "<" + countryCode + ">", countryName);
						break;
					}
				}
			}
		}
		// Customer lines from columns 0 to 4 and then the post code, each indented by ten spaces.
		// Only non-empty values take a row.
		if (!isEmptyString(companyName + "")) {
			headerTable.addCell(buildCell("          " + companyName, border, leading, valign, halign, fontSize, fontStyle, Color.BLACK, 2), rowCounter++, column);
		}
		if (!isEmptyString(jtable.getValueAt(currentRow, 1)+"")) {
			headerTable.addCell(buildCell("          " + jtable.getValueAt(currentRow, 1), border, leading, valign, halign, fontSize, fontStyle, Color.BLACK, 2), rowCounter++, column);
		}
		if (!isEmptyString(jtable.getValueAt(currentRow, 2)+"")) {
			headerTable.addCell(buildCell("          " + jtable.getValueAt(currentRow, 2), border, leading, valign, halign, fontSize, fontStyle, Color.BLACK, 2), rowCounter++, column);
		}
		if (!isEmptyString(jtable.getValueAt(currentRow, 3)+"")) {
			headerTable.addCell(buildCell("          " + jtable.getValueAt(currentRow, 3), border, leading, valign, halign, fontSize, fontStyle, Color.BLACK, 2), rowCounter++, column);
		}
		if (!isEmptyString(jtable.getValueAt(currentRow, 4)+"")) {
			headerTable.addCell(buildCell("          " + jtable.getValueAt(currentRow, 4), border, leading, valign, halign, fontSize, fontStyle, Color.BLACK, 2), rowCounter++, column);
		}
		if (!isEmptyString(postCode+"")) {
			headerTable.addCell(buildCell("          " + postCode, border, leading, valign, halign, fontSize, fontStyle, Color.BLACK, 2), rowCounter++, column);
		}
		if (isTransDeliveryDoc) {
			fontSize = 10;
			leading = 8f;
		}

		// Switches to the vendor block: right-aligned, starting at row 0 of column 2.
		halign = Element.ALIGN_RIGHT;
		fontStyle = Font.NORMAL;
		rowCounter = 0;
		column = 2;
		// Without a logo, row 0 shows DOCUMENT_HEADER_COMPANYNAME, or the vendor description when
		// that constant is null or empty. Row 0 is skipped over in either case.
		if (gotLogo == false) {
			if (!(DOCUMENT_HEADER_COMPANYNAME == null || DOCUMENT_HEADER_COMPANYNAME.equals(""))) {
				headerTable.addCell(buildCell(DOCUMENT_HEADER_COMPANYNAME+"", border, leading, valign, halign, fontSize, Font.BOLDITALIC, Color.BLACK), rowCounter, column);
			} else {
				headerTable.addCell(buildCell(vendorRow.get(aliasVendor + "vendor_description")+"", border, leading, valign, halign, fontSize, Font.BOLDITALIC, Color.BLACK), rowCounter, column);
			}
		}
		rowCounter++;
		postCode = "";
		// A missing vendor address becomes a map holding only an empty address_line1, so the get
		// calls below work on a map instead of null.
		if (addressRow == null) {
			addressRow = new Hashtable();
			addressRow.put(aliasAddress + "address_line1", "");
		}
		if (addressRow != null && !isEmptyString(addressRow.get(aliasAddress + "post_code")+"")) {
			postCode = addressRow.get(aliasAddress + "post_code")+"";
		}
		// address_line1 always takes a row. The other address lines, post code, phone, fax,
		// e-mail, web address and VAT number take one only when non-empty.
		headerTable.addCell(buildCell(addressRow.get(aliasAddress + "address_line1")+"", border, leading, valign, halign, fontSize, fontStyle, Color.BLACK), rowCounter++, column);
		if (!isEmptyString(addressRow.get(aliasAddress + "address_line2")+"")) {
			headerTable.addCell(buildCell(addressRow.get(aliasAddress + "address_line2")+"", border, leading, valign, halign, fontSize, fontStyle, Color.BLACK), rowCounter++, column);
		}
		if (!isEmptyString(addressRow.get(aliasAddress + "address_line3")+"")) {
			headerTable.addCell(buildCell(addressRow.get(aliasAddress + "address_line3")+"", border, leading, valign, halign, fontSize, fontStyle, Color.BLACK), rowCounter++, column);
		}
		if (!isEmptyString(addressRow.get(aliasAddress + "county")+"")) {
			headerTable.addCell(buildCell(addressRow.get(aliasAddress + "county")+"", border, leading, valign, halign, fontSize, fontStyle, Color.BLACK), rowCounter++, column);
		}
		if (!isEmptyString(postCode+"")) {
			headerTable.addCell(buildCell(postCode+"", border, leading, valign, halign, fontSize, fontStyle, Color.BLACK), rowCounter++, column);
		}
		if (!isEmptyString(addressRow.get(aliasAddress + "telephone") + "")) {
			headerTable.addCell(buildCell("Tel: "+addressRow.get(aliasAddress + "telephone"), border, leading, valign, halign, fontSize, fontStyle, Color.BLACK), rowCounter++, column);
		}
		if (!isEmptyString(addressRow.get(aliasAddress + "fax") + "")) {
			headerTable.addCell(buildCell("Fax: "+addressRow.get(aliasAddress + "fax"), border, leading, valign, halign, fontSize, fontStyle, Color.BLACK), rowCounter++, column);
		}
		if (!isEmptyString(addressRow.get(aliasAddress + "email_address") + "")) {
			headerTable.addCell(buildCell(addressRow.get(aliasAddress + "email_address")+"", border, leading, valign, halign, fontSize, fontStyle, Color.BLACK), rowCounter++, column);
		}
		if (!isEmptyString(addressRow.get(aliasAddress + "web_address") + "")) {
			headerTable.addCell(buildCell(addressRow.get(aliasAddress + "web_address")+"", border, leading, valign, halign, fontSize, fontStyle, Color.BLACK), rowCounter++, column);
		}
		if (!isEmptyString(vendorRow.get(aliasVendor + "vat_number") + "")) {
			// The VAT-number label comes from the i18n key DomainVat.3.
			headerTable.addCell(buildCell(i18n.getInst().getString("DomainVat.3") + ": " + vendorRow.get(aliasVendor + "vat_number"), border, leading, valign, halign, fontSize, fontStyle, Color.BLACK), rowCounter++, column);
		}

		boolean allAddressLinesFilled = false;
		if (rowCounter == 11) {
			allAddressLinesFilled = true;
		}
		// Defaults to the current time. Non-delivery documents replace it with the Timestamp in
		// column getColumnCount() - 13 when that is not null, e.g. column 27 of a 40-column table.
		Timestamp transactionDate = new Timestamp(new PersistenceCalendar().getTimeInMillis());
		SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy");
		String accountRef = "";
		String docRef = "";
		String custTelNo = "";
		String internetOrderRef = "";
		if (jtable.getValueAt(currentRow, 6) != null) {
			accountRef = jtable.getValueAt(currentRow, 6)+"";
		}
		// Non-delivery documents take the document reference from column 7 and the order reference
		// from column 32 + columnOffset, the latter only when that column exists. Delivery
		// documents take the customer phone from 7, the reference from 8 and the order reference
		// from 29 + columnOffset.
		if (isTransDeliveryDoc == false) {

			if (jtable.getValueAt(currentRow, 7) != null) {
				docRef = getDocumentRefPrefix() + jtable.getValueAt(currentRow, 7);
			}
			if (jtable.getColumnCount()-1 >= 32+columnOffset && jtable.getValueAt(currentRow, 32+columnOffset) != null) {
				// Prefixes the order value with "P". Values 0 and 1 therefore become "P0" and
				// "P1", which the label choice below treats as having no order number.
				internetOrderRef = "P" + jtable.getValueAt(currentRow, 32+columnOffset);
			}
			if (jtable.getValueAt(currentRow, jtable.getColumnCount() - 14 + 1) != null) {
				transactionDate = (Timestamp)jtable.getValueAt(currentRow, jtable.getColumnCount() - 14 + 1);
			}
		} else {
			if (jtable.getValueAt(currentRow, 7) != null) {
				custTelNo = jtable.getValueAt(currentRow, 7)+"";
			}
			if (jtable.getValueAt(currentRow, 8) != null) {
				docRef = getDocumentRefPrefix() + jtable.getValueAt(currentRow, 8);
			}
			if (jtable.getValueAt(currentRow, 29+columnOffset) != null) {
				internetOrderRef = "P" + jtable.getValueAt(currentRow, 29+columnOffset);
			}
		}
		// Label/value pairs as two-column tables with 40/60 widths. The fourth table, for the
		// customer phone, exists only for delivery documents.
		Table innerTable1 = new Table(2, 1);
		Table innerTable2 = new Table(2, 1);
		Table innerTable3 = new Table(2, 1);
		Table innerTable4 = null;
		innerTable1.setBorder(Table.NO_BORDER);
		innerTable1.setWidths(new float[]{40f, 60f});
		innerTable2.setBorder(Table.NO_BORDER);
		innerTable2.setWidths(new float[]{40f, 60f});
		innerTable3.setBorder(Table.NO_BORDER);
		innerTable3.setWidths(new float[]{40f, 60f});
		// Receipts (heading starting "retail receipt") leave out the account row and show "Receipt
		// Ref" and today's date under "Date". Other documents show "Account Ref", "Document Ref"
		// and transactionDate as "Tax Point". Both show "Order No" instead of the reference when a
		// real order number exists.
		if (reportHeading[0].toLowerCase().startsWith("retail receipt") == false) {
			innerTable1.addCell(buildCell("Account Ref:", border, leading, valign, Element.ALIGN_LEFT, 8, fontStyle, Color.BLACK), 0, 0);
			innerTable1.addCell(buildCell(accountRef + "", border, leading, valign, Element.ALIGN_LEFT, 8, fontStyle, Color.BLACK), 0, 1);
			if (internetOrderRef.equals("") == false && (internetOrderRef.equals("P0") == false && internetOrderRef.equals("P1") == false)) {
				innerTable2.addCell(buildCell("Order No:", border, leading, valign, Element.ALIGN_LEFT, 8, fontStyle, Color.BLACK), 0, 0);
				innerTable2.addCell(buildCell(internetOrderRef + "", border, leading, valign, Element.ALIGN_LEFT, 8, fontStyle, Color.BLACK), 0, 1);
			} else {
				innerTable2.addCell(buildCell("Document Ref:", border, leading, valign, Element.ALIGN_LEFT, 8, fontStyle, Color.BLACK), 0, 0);
				innerTable2.addCell(buildCell(docRef + "", border, leading, valign, Element.ALIGN_LEFT, 8, fontStyle, Color.BLACK), 0, 1);
			}
			innerTable3.addCell(buildCell("Tax Point:", border, leading, valign, Element.ALIGN_LEFT, 8, fontStyle, Color.BLACK), 0, 0);
			innerTable3.addCell(buildCell(sdf.format(transactionDate) + "", border, leading, valign, Element.ALIGN_LEFT, 8, fontStyle, Color.BLACK), 0, 1);
		} else {
			if (internetOrderRef.equals("") == false && (internetOrderRef.equals("P0") == false && internetOrderRef.equals("P1") == false)) {
				innerTable2.addCell(buildCell("Order No:", border, leading, valign, Element.ALIGN_LEFT, 8, fontStyle, Color.BLACK), 0, 0);
				innerTable2.addCell(buildCell(internetOrderRef + "", border, leading, valign, Element.ALIGN_LEFT, 8, fontStyle, Color.BLACK), 0, 1);
			} else {
				innerTable2.addCell(buildCell("Receipt Ref:", border, leading, valign, Element.ALIGN_LEFT, 8, fontStyle, Color.BLACK), 0, 0);
				innerTable2.addCell(buildCell(docRef + "", border, leading, valign, Element.ALIGN_LEFT, 8, fontStyle, Color.BLACK), 0, 1);
			}
			innerTable3.addCell(buildCell("Date:", border, leading, valign, Element.ALIGN_LEFT, 8, fontStyle, Color.BLACK), 0, 0);
			innerTable3.addCell(buildCell(sdf.format(new PersistenceCalendar().getTime()) + "", border, leading, valign, Element.ALIGN_LEFT, 8, fontStyle, Color.BLACK), 0, 1);
		}
		if (isTransDeliveryDoc) {
			innerTable4 = new Table(2, 1);
			innerTable4.setBorder(Table.NO_BORDER);
			innerTable4.setWidths(new float[]{40f, 60f});
			innerTable4.addCell(buildCell("Customer Tel. No:", border, leading, valign, Element.ALIGN_LEFT, 8, fontStyle, Color.BLACK), 0, 0);
			innerTable4.addCell(buildCell(custTelNo + "", border, leading, valign, Element.ALIGN_LEFT, 8, fontStyle, Color.BLACK), 0, 1);
		}

		// A 6pt dot in the header highlight colour, used as a spacer cell in the next free header
		// position after the nested tables.
		Chunk chunk = new Chunk(".", new Font(baseFont, 6f, Font.NORMAL, UIConstants.HIGHLIGHT_BACKGROUND_REPORT_HEADER));
		Cell spacerCell = new Cell(chunk);
		spacerCell.setBorder(Table.NO_BORDER);

		// Reference tables sit in column 2 from row 11, or row 12 when every vendor line was
		// filled. Without a phone table they take rows 11, 12 and 13. With it the rows are 11
		// account, 12 phone, 13 reference and 14 date.
		int offset = 0;
		if (allAddressLinesFilled) {
			offset = 1;
		}
		headerTable.insertTable(innerTable1, 11+offset, 2);
		if (innerTable4 != null) {
			headerTable.insertTable(innerTable4, 12+offset, 2);
			headerTable.insertTable(innerTable2, 13+offset, 2);
			headerTable.insertTable(innerTable3, 14+offset, 2);
			headerTable.addCell(spacerCell);
		} else {
			headerTable.insertTable(innerTable2, 12+offset, 2);
			headerTable.insertTable(innerTable3, 13+offset, 2);
			headerTable.addCell(spacerCell);
		}

		// The nett value is read from column getColumnCount() - 7 and cast to Double. A negative
		// value under the title "invoice" (any case, trimmed) prints "CREDIT NOTE" instead.
		Double valueNett = (Double)((SelectionTable)jtable).getValueAt(currentRow, jtable.getColumnCount() - 7);

		String heading = headerTitle;
		if (valueNett < 0 && headerTitle.trim().equalsIgnoreCase("invoice")) {
			heading = "CREDIT NOTE";
		}
		// Title cell: 18pt with leading 34, spanning columns 0 and 1 of row 0.
		Cell titleCell = buildCell(heading, border, 34, Element.ALIGN_TOP, Element.ALIGN_LEFT, 18, fontStyle, Color.BLACK);

		titleCell.setColspan(2);
		headerTable.addCell(titleCell, 0, 0);
		// An optional free-text line at row 14 spanning all three columns, with its leading raised
		// to 12.
		if (headerTextLine != null) {
			Cell cell2 = buildCell(headerTextLine, border, leading, Element.ALIGN_BOTTOM, Element.ALIGN_LEFT, fontSize, fontStyle, Color.BLACK);
			cell2.setColspan(3);
			cell2.setLeading(12);
			headerTable.addCell(cell2, 14, 0);
		}

		// The table is wrapped in a Phrase because HeaderFooter takes a Phrase. The false argument
		// keeps a page number from being appended to the header.
		Phrase headerPhrase = new Phrase();
		headerPhrase.add(headerTable);
		HeaderFooter header = new HeaderFooter(headerPhrase, false);
		header.setAlignment(Element.ALIGN_CENTER);
		header.setBorder(Table.NO_BORDER);
		header.setBorderWidth(0);
		document.setHeader(header);

		// The footer uses the two-phrase HeaderFooter form, so iText puts the page number between
		// "dd/MM/yyyy HH:mm      Page " and " ", right-aligned.
		sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		chunk = new Chunk(sdf.format(new PersistenceCalendar().getTime()) + "      Page ", new Font(baseFont, 8.0f, Font.NORMAL, Color.BLACK));
		HeaderFooter footer = new HeaderFooter(new Phrase(chunk),new Phrase(" "));
		footer.setAlignment(Element.ALIGN_RIGHT);
		footer.setBorder(Table.NO_BORDER);
		document.setFooter(footer);
	}

	/**
	 * Runs only when headerTitle contains "INVOICE" in upper case. It adds the InvoiceHeaderNote
	 * option text across the full width, then a two-column Table of two empty cells as vertical
	 * space. If the font cannot be created, the error goes to ExceptionManager and baseFont stays
	 * null.
	 */
	public void writeHeaderNote(Document document)
	throws DocumentException {
		if (headerTitle.indexOf("INVOICE") > -1) {
			BaseFont baseFont = null;
			try {
				baseFont = ((BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, false)));
			} catch (Exception e) {
				ExceptionManager.handleException(null, e);
			}
			Table table;
			Chunk chunk = new Chunk(pm.getSystemOption().getValue("[ConfigurationOptions, Documentation, InvoiceHeaderNote]"), new Font(baseFont, 9.0f, Font.NORMAL, Color.BLACK));
			Paragraph para1 = new Paragraph(chunk);
			para1.setLeading(14);
			PdfPTable ptable = new PdfPTable (2);
			PdfPCell pcell = new PdfPCell(para1);
			pcell.setBorder(Table.NO_BORDER);
			pcell.setColspan(2);
			ptable.addCell(pcell);
			document.add(ptable);
			table = new Table(2, 8);
			table.setBorder(0);
			table.setDefaultCellBorder(0);
			Cell cellDummy = new Cell(true);
			table.addCell(cellDummy);
			table.addCell(cellDummy);
			document.add(table);
		}

	}

	/**
	 * Passes false so this class's own footnote layout is used rather than the parent's.
	 */
	public void writeFootnote(Document document)
	throws DocumentException {
		writeFootnote(document, false);
	}


	/**
	 * With true, the parent's footnote is written instead. Otherwise titles containing "ORDER",
	 * "STOCK TRANSFER" or "DELIVERY NOTE" get a spacer, a configured note, signature and date
	 * lines and the company name. Titles containing "INVOICE" get a spacer and the invoice note,
	 * and any other title adds nothing. The first branch wins when a title matches both.
	 */
	public void writeFootnote(Document document, boolean pIsCallParentMethod)
	throws DocumentException {
		if (pIsCallParentMethod == false) {
			if (headerTitle.indexOf("ORDER") > -1 || headerTitle.indexOf("STOCK TRANSFER") > -1 || headerTitle.indexOf("DELIVERY NOTE") > -1) {
				Table table = new Table(2, 8);
				table.setBorder(0);
				table.setDefaultCellBorder(0);
				Cell cell = new Cell(true);
				table.addCell(cell);
				table.addCell(cell);
				document.add(table);

				BaseFont baseFont = null;
				try {
					baseFont = ((BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, false)));
				} catch (Exception e) {
					ExceptionManager.handleException(null, e);
				}
				Chunk chunk = null;

				// ORDER and STOCK TRANSFER titles use OrderFooterNote. Only the remaining DELIVERY
				// NOTE case uses DeliveryFooterNote.
				if (headerTitle.indexOf("ORDER") > -1 || headerTitle.indexOf("STOCK TRANSFER") > -1) {
					chunk = new Chunk(pm.getSystemOption().getValue("[ConfigurationOptions, Documentation, OrderFooterNote]"), new Font(baseFont, 9.0f, Font.NORMAL, Color.BLACK));

				} else if (headerTitle.indexOf("DELIVERY NOTE") > -1) {
					chunk = new Chunk(pm.getSystemOption().getValue("[ConfigurationOptions, Documentation, DeliveryFooterNote]"), new Font(baseFont, 9.0f, Font.NORMAL, Color.BLACK));
				}
				Paragraph para1 = new Paragraph(chunk);
				para1.setLeading(14);
				PdfPTable ptable = new PdfPTable (2);
				PdfPCell pcell = new PdfPCell(para1);
				pcell.setBorder(0);
				pcell.setColspan(2);
				ptable.addCell(pcell);
				document.add(ptable);

				// A second two-column table: a full-width blank cell twice gives two blank rows,
				// then the "Signed" and "Dated" lines sit side by side, right-aligned.
				ptable = new PdfPTable (2);
				pcell = new PdfPCell(new Paragraph("  "));
				pcell.setColspan(2);
				pcell.setBorder(Table.NO_BORDER);
				ptable.addCell(pcell);
				ptable.addCell(pcell);
				pcell = new PdfPCell(new Paragraph("Signed: ________________________"));
				pcell.setColspan(1);
				pcell.setBorder(Table.NO_BORDER);
				pcell.setHorizontalAlignment(Element.ALIGN_RIGHT);
				ptable.addCell(pcell);
				pcell = new PdfPCell(new Paragraph("Dated: _________________________"));
				pcell.setColspan(1);
				pcell.setBorder(Table.NO_BORDER);
				pcell.setHorizontalAlignment(Element.ALIGN_RIGHT);
				ptable.addCell(pcell);
				// When companyName is non-empty, two blank cells fill a row, then the name goes in
				// the left cell under "Signed" with a blank right cell to complete the row.
				if (!isEmptyString(companyName + "")) {
					baseFont = null;
					try {
						baseFont = ((BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, false)));
					} catch (Exception e) {
						ExceptionManager.handleException(null, e);
					}

					pcell = new PdfPCell(new Paragraph("  "));
					pcell.setColspan(1);
					pcell.setBorder(Table.NO_BORDER);
					ptable.addCell(pcell);
					ptable.addCell(pcell);
					chunk = new Chunk(companyName, new Font(baseFont, 10f, Font.NORMAL, Color.DARK_GRAY));
					pcell = new PdfPCell(new Paragraph(chunk));
					pcell.setColspan(1);
					pcell.setBorder(Table.NO_BORDER);
					pcell.setHorizontalAlignment(Element.ALIGN_RIGHT);
					ptable.addCell(pcell);
					pcell = new PdfPCell(new Paragraph("  "));
					pcell.setColspan(1);
					pcell.setBorder(0);
					ptable.addCell(pcell);
				}
				document.add(ptable);
			} else if (headerTitle.indexOf("INVOICE") > -1) {
				Table table;
				table = new Table(2, 8);
				table.setBorder(Table.NO_BORDER);
				table.setDefaultCellBorder(Table.NO_BORDER);
				Cell cellDummy = new Cell(true);
				table.addCell(cellDummy);
				table.addCell(cellDummy);
				document.add(table);

				BaseFont baseFont = null;
				try {
					baseFont = ((BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, false)));
				} catch (Exception e) {
					ExceptionManager.handleException(null, e);
				}
				Chunk chunk = new Chunk(pm.getSystemOption().getValue("[ConfigurationOptions, Documentation, InvoiceFooterNote]"), new Font(baseFont, 9.0f, Font.NORMAL, Color.BLACK));
				Paragraph para1 = new Paragraph(chunk);
				para1.setLeading(14);
				PdfPTable ptable = new PdfPTable (2);
				PdfPCell pcell = new PdfPCell(para1);
				pcell.setBorder(Table.NO_BORDER);
				pcell.setColspan(2);
				ptable.addCell(pcell);
				document.add(ptable);
			}
		} else {
			super.writeFootnote(document);
		}
	}


	/**
	 * Adds the totals block to the body table when totalRows is null, the total row is shown and
	 * the footer table has rows. It returns 1 in that case and 0 otherwise. Every amount is read
	 * from row totalRow of jtable at an offset from the footer column count, e.g. footerCols - 8
	 * for the transaction total and footerCols - 9 for VAT.
	 */
	protected int convertJTableFooter(SelectionTable jtable, Vector totalRows, BaseFont baseFont, Table table, int totalRow)
	throws BadElementException {
		System.out.println("convertJTableFooter 10");
		int rowCounter = 0;
		if (totalRows == null) {
			System.out.println("convertJTableFooter 20");
			JTable footerTable = jtable.getFooterTable();
			int footerCols = footerTable.getColumnCount();
			if (jtable.isShowTotalRow() && footerTable.getRowCount() > 0) {
				rowCounter++;
				System.out.println("convertJTableFooter 30");

				int visibleCols = 0;

				// One blank cell per visible footer column forms a separator row. visibleCols then
				// sets each label colspan to visibleCols - 1, so a label plus its value fills a
				// row, e.g. 6 visible columns give a label spanning 5.
				for(int col = 0; col < footerCols; col++) {
					if (hideColumns.contains(new Integer(col))) {
						continue;
					}
					Cell cell = new Cell(new Phrase(" "));
					cell.setBorder(0);
					cell.setNoWrap(true);
					table.addCell(cell);
					visibleCols++;
				}


				System.out.println("convertJTableFooter 40");
				Double deliveryChargeGross = new Double(0);
				if (jtable.getRowCount() > 0) {
					deliveryChargeGross = (Double)jtable.getValueAt(totalRow, footerCols - 12);
				}
				Integer discountPercentage = new Integer(0);
				if (jtable.getRowCount() > 0) {
					discountPercentage = (Integer)jtable.getValueAt(totalRow, footerCols - 11);
				}
				Double discountAmount = new Double(0);
				if (jtable.getRowCount() > 0) {
					discountAmount = (Double)jtable.getValueAt(totalRow, footerCols - 10);
				}
				Double vat = new Double(0);
				if (jtable.getRowCount() > 0) {
					vat = (Double)jtable.getValueAt(totalRow, footerCols - 9);
				}
				Double transTotal = new Double(0);
				if (jtable.getRowCount() > 0) {
					transTotal = (Double)jtable.getValueAt(totalRow, footerCols - 8);
				}
				Double amountPaid = new Double(0);
				if (jtable.getRowCount() > 0 && jtable.getValueAt(totalRow, footerCols - 2) != null) {
					amountPaid = (Double)jtable.getValueAt(totalRow, footerCols - 2);
				}
				Double amountDue = new Double(0);
				if (jtable.getRowCount() > 0 && jtable.getValueAt(totalRow, footerCols - 1) != null) {
					amountDue = (Double)jtable.getValueAt(totalRow, footerCols - 1);
				}
				String currencyDescription = null;
				int transactionId = -1;
				if (jtable.getRowCount() > 0) {
					currencyDescription = jtable.getValueAt(totalRow, footerCols - 5) + "";
					// The transaction id comes from column 7, or column 8 for delivery documents.
					// Integer.parseInt throws NumberFormatException if that text is not numeric.
					transactionId = Integer.parseInt(jtable.getValueAt(totalRow, 7 + (isTransDeliveryDoc?1:0)) + "");
				}
				// Nett-price mode applies only when the column at footerCols - 4 parses to 1. Text
				// that does not parse leaves it false.
				boolean nettPriceMode = false;
				if (jtable.getRowCount() > 0) {
					try {
						if (Integer.parseInt(jtable.getValueAt(totalRow, footerCols - 4) + "") == 1) {
							nettPriceMode = true;
						}
					} catch (NumberFormatException nfe) {

					}
				}

				// In nett mode the total is the transaction total plus VAT, each scaled to 2
				// places half-even, e.g. 100.00 + 20.00 = 120.00. Otherwise the total is the
				// transaction total alone.
				BigDecimal total = new BigDecimal(0);
		  		if (nettPriceMode) {
		  			total = new BigDecimal(transTotal.doubleValue()).setScale(2, BigDecimal.ROUND_HALF_EVEN).
		  								add(new BigDecimal(vat.doubleValue())).setScale(2, BigDecimal.ROUND_HALF_EVEN);
		  		} else {
		  			total = new BigDecimal(transTotal.doubleValue()).setScale(2, BigDecimal.ROUND_HALF_EVEN);
		  		}
				// Sub total is total plus discount minus carriage gross minus VAT in nett mode,
				// each passed through roundFloat, e.g. 120 + 5 - 12 - 20 = 93.
				Double subTotal = new Double(	
											roundFloat(total.floatValue())
											+ roundFloat(discountAmount.floatValue())
											- roundFloat(deliveryChargeGross.floatValue())
											- roundFloat((float)(nettPriceMode ? vat : 0)));

		  	// Continuing the example, the total becomes 93.00 - 5.00 = 88.00.
		  	if (headerTitle.indexOf("QUOTATION") != -1 && nettPriceMode) {
	  			// remove vat on the (sub)total for quotation in nett price mode
	  			total = (new BigDecimal(subTotal.doubleValue())).setScale(2, BigDecimal.ROUND_HALF_EVEN).subtract((new BigDecimal(discountAmount.doubleValue())).setScale(2, BigDecimal.ROUND_HALF_EVEN));
	  		}
				// Carriage VAT is gross minus gross / (100 + rate) * 100, e.g. 12.00 at rate 20
				// gives 12 - 10 = 2.00, so carriage shows 10.00. Sub total then drops by VAT minus
				// carriage VAT, e.g. 20 - 2 = 18.
				if (forceNettPriceMode) {
					float stdVATRate = Domain.getStandardRateVAT(pm.getConnection());
					float deliveryVat = roundFloat(roundFloat(deliveryChargeGross.floatValue()) - roundFloat(deliveryChargeGross.floatValue() / (100f + stdVATRate) * 100f));
					deliveryChargeGross = deliveryChargeGross - deliveryVat;
					subTotal = subTotal - new Double(roundFloat(vat.floatValue()) - deliveryVat);
				}
				if (headerTitle.indexOf("DESPATCH") > -1 || headerTitle.indexOf("PICK") > -1) {
					// no totals footer for despatch notes or pick lists


				} else {
					// Rows follow in this order: Sub Total (not for quotations), Discount,
					// Carriage and VAT (not for quotations; VAT only in nett or forced mode),
					// TOTAL, Paid to Date and AMOUNT DUE (not for quotations), then the small
					// notes.
					String subText = "Sub Total:";
					if (headerTitle.indexOf("QUOTATION") == -1) {
						Chunk chunk = new Chunk(subText, new Font(baseFont, 8f, Font.NORMAL, Color.BLACK));
						Cell cell = new Cell(new Phrase(chunk));
						cell.setBorder(0);
						cell.setNoWrap(true);
						cell.setHorizontalAlignment(Element. ALIGN_RIGHT);
						cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
						cell.setColspan(visibleCols-1);
						table.addCell(cell);
						chunk = new Chunk(formatNumber(subTotal, "#,###,##0.00"), new Font(baseFont, 8f, Font.NORMAL, Color.BLACK));
						cell = new Cell(new Phrase(chunk));
						cell.setBorder(0);
						cell.setNoWrap(true);
						cell.setHorizontalAlignment(Element. ALIGN_RIGHT);
						cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
						cell.setBackgroundColor(UIConstants.HIGHLIGHT_BACKGROUND_REPORT_FOOTER);
						table.addCell(cell);
					}

					// Amounts up to .009 count as no discount. A positive percentage is added to
					// the label, e.g. "Discount 10%: ".
					if (discountAmount.floatValue() > .009) {
						Chunk chunk = new Chunk("Discount" + (discountPercentage.floatValue() > 0 ? " " + formatNumber(discountPercentage,"#0") + "%: " : ":"), new Font(baseFont, 8f, Font.NORMAL, Color.BLACK));
						Cell cell = new Cell(new Phrase(chunk));
						cell.setBorder(0);
						cell.setNoWrap(true);
						cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
						cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
						cell.setColspan(visibleCols-1);
						table.addCell(cell);
						chunk = new Chunk(formatNumber(discountAmount, "#,###,##0.00"), new Font(baseFont, 8f, Font.NORMAL, Color.BLACK));
						cell = new Cell(new Phrase(chunk));
						cell.setBorder(0);
						cell.setNoWrap(true);
						cell.setHorizontalAlignment(Element. ALIGN_RIGHT);
						cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
						cell.setBackgroundColor(UIConstants.HIGHLIGHT_BACKGROUND_REPORT_FOOTER);
						table.addCell(cell);
					}

					if (headerTitle.indexOf("QUOTATION") == -1) {
						Chunk chunk = new Chunk("Carriage: ", new Font(baseFont, 8f, Font.NORMAL, Color.BLACK));
						Cell cell = new Cell(new Phrase(chunk));
						cell.setBorder(0);
						cell.setNoWrap(true);
						cell.setHorizontalAlignment(Element. ALIGN_RIGHT);
						cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
						cell.setColspan(visibleCols-1);
						table.addCell(cell);
						chunk = new Chunk(formatNumber(deliveryChargeGross, "#,##0.00"), new Font(baseFont, 8f, Font.NORMAL, Color.BLACK));
						cell = new Cell(new Phrase(chunk));
						cell.setBorder(0);
						cell.setNoWrap(true);
						cell.setHorizontalAlignment(Element. ALIGN_RIGHT);
						cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
						cell.setBackgroundColor(UIConstants.HIGHLIGHT_BACKGROUND_REPORT_FOOTER);
						table.addCell(cell);

						if (nettPriceMode || forceNettPriceMode) {
							// The VAT label comes from the i18n key DomainVat.0.
							chunk = new Chunk(i18n.getInst().getString("DomainVat.0") + " ", new Font(baseFont, 8f, Font.NORMAL, Color.BLACK));
							cell = new Cell(new Phrase(chunk));
							cell.setBorder(0);
							cell.setNoWrap(true);
							cell.setHorizontalAlignment(Element. ALIGN_RIGHT);
							cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
							cell.setColspan(visibleCols-1);
							table.addCell(cell);
							chunk = new Chunk(formatNumber(vat, "#,##0.00"), new Font(baseFont, 8f, Font.NORMAL, Color.BLACK));
							cell = new Cell(new Phrase(chunk));
							cell.setBorder(0);
							cell.setNoWrap(true);
							cell.setHorizontalAlignment(Element. ALIGN_RIGHT);
							cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
							cell.setBackgroundColor(UIConstants.HIGHLIGHT_BACKGROUND_REPORT_FOOTER);
							table.addCell(cell);
						}
					}

					Chunk chunk = new Chunk("TOTAL: ", new Font(baseFont, 8f, Font.NORMAL, Color.BLACK));
					Cell cell = new Cell(new Phrase(chunk));
					cell.setBorder(0);
					cell.setNoWrap(true);
					cell.setHorizontalAlignment(Element. ALIGN_RIGHT);
					cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
					cell.setColspan(visibleCols-1);
					table.addCell(cell);
					chunk = new Chunk(formatNumber(total, "#,###,##0.00"), new Font(baseFont, 8f, Font.NORMAL, Color.BLACK));
					cell = new Cell(new Phrase(chunk));
					cell.setBorder(0);
					cell.setNoWrap(true);
					cell.setHorizontalAlignment(Element. ALIGN_RIGHT);
					cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
					cell.setBackgroundColor(UIConstants.HIGHLIGHT_BACKGROUND_REPORT_FOOTER);
					table.addCell(cell);

					if (headerTitle.indexOf("QUOTATION") == -1) {
						chunk = new Chunk("Paid to Date: ", new Font(baseFont, 8f, Font.NORMAL, Color.BLACK));
						cell = new Cell(new Phrase(chunk));
						cell.setBorder(0);
						cell.setNoWrap(true);
						cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
						cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
						cell.setColspan(visibleCols-1);
						table.addCell(cell);

						chunk = new Chunk(formatNumber(amountPaid, "#,##0.00"), new Font(baseFont, 8f, Font.NORMAL, Color.BLACK));
						cell = new Cell(new Phrase(chunk));
						cell.setBorder(0);
						cell.setNoWrap(true);
						cell.setHorizontalAlignment(Element. ALIGN_RIGHT);
						cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
						cell.setBackgroundColor(UIConstants.HIGHLIGHT_BACKGROUND_REPORT_FOOTER);
						table.addCell(cell);
						chunk = new Chunk("AMOUNT DUE: ", new Font(baseFont, 8f, Font.NORMAL, Color.BLACK));
						cell = new Cell(new Phrase(chunk));
						cell.setBorder(0);
						cell.setNoWrap(true);
						cell.setHorizontalAlignment(Element. ALIGN_RIGHT);
						cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
						cell.setColspan(visibleCols-1);
						table.addCell(cell);
						// Amount due is recomputed as total minus paid, both at 2 places
						// half-even, e.g. 120.00 - 50.00 = 70.00, replacing the value read from
						// the column.
						amountDue = new Double(total.setScale(2, BigDecimal.ROUND_HALF_EVEN).subtract((new BigDecimal(amountPaid.doubleValue())).setScale(2, BigDecimal.ROUND_HALF_EVEN)).doubleValue());

						chunk = new Chunk(formatNumber(amountDue, "#,##0.00"), new Font(baseFont, 8f, Font.NORMAL, Color.BLACK));
						cell = new Cell(new Phrase(chunk));
						cell.setBorder(0);
						cell.setNoWrap(true);
						cell.setHorizontalAlignment(Element. ALIGN_RIGHT);
						cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
						cell.setBackgroundColor(UIConstants.HIGHLIGHT_BACKGROUND_REPORT_FOOTER);
						table.addCell(cell);
					}
					boolean firstSmallTextItemShown = false;	// used to set a tighter leading on any additional print lines

					// The VAT-inclusive note spans all visible columns and appears only when
					// neither nett mode is active.
					if (nettPriceMode == false && forceNettPriceMode == false) {
						chunk = new Chunk("This total includes VAT of " + formatNumber(vat, "#,##0.00"), new Font(baseFont, 7f, Font.NORMAL, Color.DARK_GRAY));
						cell = new Cell(new Phrase(chunk));
						cell.setBorder(0);
						cell.setNoWrap(true);
						cell.setHorizontalAlignment(Element. ALIGN_RIGHT);
						cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
						cell.setColspan(visibleCols);
						table.addCell(cell);
						firstSmallTextItemShown = true;
					}
					// currencyDescription is set whenever jtable has rows, since "" is appended,
					// so this line then always appears. The second and later small lines use
					// leading 4.
					if (currencyDescription != null) {
						chunk = new Chunk("All prices shown in " + currencyDescription, new Font(baseFont, 7f, Font.NORMAL, Color.DARK_GRAY));
						cell = new Cell(new Phrase(chunk));
						cell.setBorder(0);
						cell.setNoWrap(true);
						cell.setHorizontalAlignment(Element. ALIGN_RIGHT);
						cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
						cell.setColspan(visibleCols);
						if (firstSmallTextItemShown) {
							cell.setLeading(4);
						}
						table.addCell(cell);
						firstSmallTextItemShown = true;
					}
					// Quotations in nett mode with positive VAT also state that prices exclude
					// VAT.
					if ((headerTitle.indexOf("QUOTATION") > -1) && vat.floatValue() > 0 && nettPriceMode) {
						chunk = new Chunk("All prices exclude VAT", new Font(baseFont, 7f, Font.NORMAL, Color.DARK_GRAY));
						cell = new Cell(new Phrase(chunk));
						cell.setBorder(0);
						cell.setNoWrap(true);
						cell.setHorizontalAlignment(Element. ALIGN_RIGHT);
						cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
						cell.setColspan(visibleCols);
						if (firstSmallTextItemShown) {
							cell.setLeading(4);
						}
						table.addCell(cell);
						firstSmallTextItemShown = true;
					}

				}
			}
		}
		return rowCounter;
	}

	/**
	 * A null number gives "0". Otherwise DecimalFormat applies the pattern, e.g. "#,###,##0.00"
	 * turns 1234.5 into "1,234.50". A NumberFormatException gives "Err!".
	 */
	private String formatNumber(Number numString, String pattern) {
		String formattedNumber = "";
		DecimalFormat dc = new DecimalFormat(pattern);
		try {
			if (numString == null) {
				formattedNumber = "0";
			} else {
				formattedNumber = dc.format(numString);
			}
		} catch (NumberFormatException e1) {
			formattedNumber = "Err!";
		}
		return formattedNumber;
	}

	/**
	 * Handles two line columns that addTheCell skips: column 8 (9 for delivery documents) and the
	 * message column 10 (plus one for delivery, plus one for bin location). It returns rowCounter,
	 * plus one when a message cell was added.
	 */
	protected int postAddCell(SelectionTable jtable, Table table, int row, int col, Cell cellOrig, int rowCounter) throws Exception {
		int rows = rowCounter;
		int offset = 0;
		if (isTransDeliveryDoc) {
			offset = 1;
		}

		// Strips a leading counter from the rendered text. A "." within the first five characters,
		// at a position above 0, with a char before that isNumber accepts and a char after that it
		// rejects, cuts the text after the dot. For example "12. Widget" becomes "Widget" if
		// isNumber accepts "2" and rejects " ". Text of five characters or fewer is kept as is.
		if (col == (8+offset)) {
			DefaultTableCellRenderer dtcr = (DefaultTableCellRenderer)jtable.getCellRenderer(row, col).getTableCellRendererComponent(
			jtable, jtable.getValueAt(row, col), false, false, row, col);
			String formattedValue = dtcr.getText();
			int dotPos = -1;
			if (formattedValue.length() > 5) {
				dotPos = formattedValue.substring(0, 5).indexOf(".");
			}
			if (dotPos > 0) {
				String charBefore = formattedValue.substring(dotPos - 1, (dotPos - 1) + 1);
				String charAfter = formattedValue.substring(dotPos + 1, (dotPos + 1) + 1);

				if (charBefore != null && StringHelper.isNumber(charBefore)
					&& charAfter != null && !StringHelper.isNumber(charAfter)) {

					// strip out the leading counter
					String formattedValue1 = formattedValue.substring(dotPos + 1).trim();

					BaseFont baseFont = ((BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, false)));

					Chunk chunk = new Chunk(formattedValue1, getFontforCol(baseFont, col));
					Cell cell = new Cell(new Phrase(chunk));
					cell.setBorder(0);
					cell.setNoWrap(true);
					if (dtcr.getHorizontalAlignment() == SwingConstants.RIGHT) {
						cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
					}
					cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
					applyFurtherFormatting(col, cell, false);
					cell.setLeading(8);
					int cols = jtable.getModel().getColumnCount();
					// Before the stripped cell, a full row of 4pt blank cells is added, one per
					// model column not in hideColumns. The cell itself then goes through
					// super.addTheCell because this class's addTheCell skips this column.
					for (int col1 = 0; col1 < cols; col1++) {
						if (hideColumns.contains(new Integer(col1))) {
							continue;
						}
						BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, false);
						Chunk chunk1 = new Chunk(" ", new Font(baseFont, 4f, Font.NORMAL, Color.DARK_GRAY));
						Cell cell1 = new Cell(chunk1);
						cell1.setBorder(0);
						cell1.setNoWrap(true);
						cell1.setLeading(0);
						table.addCell(cell1);
					}

					super.addTheCell(table, cell, col);
					// The clipboard gets the full rendered text, including the counter.
					if (clipboardContents != null) {
						clipboardContents.append(formattedValue);
						if (col < cols - 1) {
							clipboardContents.append("\t");
						}
					}

				} else {
					table.addCell(cellOrig);
				}
			} else {
				table.addCell(cellOrig);
			}

		} else if (col == (10+offset) + (includesAdditionalBinLocColumn ? 1 : 0)) {

			// theCol is the message column without the bin location shift. The message text is
			// read from theCol + 1, or theCol + 2 when the bin location column is present, e.g.
			// col 10 reads column 11.
			int theCol = col;
			if (includesAdditionalBinLocColumn) {
				theCol--;
			}
			DefaultTableCellRenderer dtcr = (DefaultTableCellRenderer)jtable.getCellRenderer(row, theCol).getTableCellRendererComponent(jtable, jtable.getValueAt(row, theCol), false, false, row, theCol);
			dtcr.getText();
			if (includesAdditionalBinLocColumn) {
				dtcr = (DefaultTableCellRenderer)jtable.getCellRenderer(row, theCol).getTableCellRendererComponent(jtable, jtable.getValueAt(row, theCol + 2), false, false, row, theCol + 1);
			} else {
				dtcr = (DefaultTableCellRenderer)jtable.getCellRenderer(row, theCol).getTableCellRendererComponent(jtable, jtable.getValueAt(row, theCol + 1), false, false, row, theCol + 1);
			}
			String formattedValue = dtcr.getText();	// message
			if (formattedValue == null) {
				formattedValue = "";
			}
			// The message type is read at theCol + 7 (+1 with the VAT column), or theCol + 8 with
			// bin location. When it parses to MESSAGE_TYPE_LINE_NOTE, the next column's text is
			// appended, after a newline only if the message is not blank. Text that does not parse
			// counts as type 0.
			int			offsetForMessageId = (theCol + 7) + (includesAdditionalVatColumn ? 1 : 0);
			if (includesAdditionalBinLocColumn) {
				offsetForMessageId = theCol + 8;
				dtcr = (DefaultTableCellRenderer)jtable.getCellRenderer(row, theCol).getTableCellRendererComponent(jtable, jtable.getValueAt(row, theCol + 8), false, false, row, theCol + 7);
			} else {
				dtcr = (DefaultTableCellRenderer)jtable.getCellRenderer(row, theCol).getTableCellRendererComponent(jtable, jtable.getValueAt(row, offsetForMessageId), false, false, row, offsetForMessageId);
			}

			// see if we have a serial / batch entry
			String messageTypeDomainIdStr = dtcr.getText();	// messageTypeDomainId
			int messageTypeDomainId = 0;
			try {
				messageTypeDomainId = Integer.parseInt(messageTypeDomainIdStr);
			} catch (NumberFormatException nfe) {
				messageTypeDomainId = 0;
			}
			if (messageTypeDomainId == TransactionLine.MESSAGE_TYPE_LINE_NOTE) {
				dtcr = (DefaultTableCellRenderer)jtable.getCellRenderer(row, theCol).getTableCellRendererComponent(jtable, jtable.getValueAt(row, offsetForMessageId + 1), false, false, row, offsetForMessageId + 1);
				String formattedValue1 = dtcr.getText();	// message
				if (formattedValue1 != null) {
					if (formattedValue.trim().equals("") == false) {
						formattedValue += "\n";
					}
					formattedValue += formattedValue1;
				}
			}
			System.err.println("dtcr.getText(): " + dtcr.getText() + "   formattedValue: " + formattedValue);
			// A non-blank message replaces the original cell. The new cell is top-aligned, wraps
			// up to 50 lines and shows the original cell's first chunk, a newline and the message
			// in 7pt grey. If the original has no chunk, only the message shows.
			if (formattedValue != null && formattedValue.trim().equals("") == false) {
				int cols = jtable.getModel().getColumnCount();
				Cell cell = new Cell();
				cell.setBorder(0);
				if (dtcr.getHorizontalAlignment() == SwingConstants.RIGHT) {
					cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
				}
				cell.setVerticalAlignment(Element.ALIGN_TOP);
				cell.setNoWrap(false);
				cell.setMaxLines(50);
				applyFurtherFormatting(theCol, cell, false);
				cell.setBorderWidth(0.0f);
				cell.setLeading(9f);
				cell.setBorder(0);
				BaseFont baseFont1 = ((BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, false)));
				Chunk chunk = new Chunk(formattedValue, new Font(baseFont1, 7f, Font.NORMAL, Color.GRAY));
				Paragraph para = new Paragraph();
				try {
					para.add((Chunk)cellOrig.getChunks().get(0));
				} catch (Exception e) {

				}
				para.add(new Chunk("\n"));
				para.add(chunk);
				cell.add(para);
				table.addCell(cell);
				if (clipboardContents != null) {
					clipboardContents.append(formattedValue);
					if (col < cols - 1) {
						clipboardContents.append("\t");
					}
				}
				rows++;
			} else {
				table.addCell(cellOrig);
			}
		}
		return rows;
	}

	/**
	 * Leaves the two columns that postAddCell handles to that method, which adds either a reworked
	 * cell or cellOrig. Every other column goes to the parent.
	 */
	protected void addTheCell(Table table, Cell cell, int col) throws Exception {
		int offset = 0;
		if (isTransDeliveryDoc) {
			offset = 1;
		}
		if (col != (10+offset) + (includesAdditionalBinLocColumn ? 1 : 0) && col != (8+offset)) {
			super.addTheCell(table, cell, col);
		}
	}

	/**
	 * Runs the parent formatting first and then forces leading 8 and top alignment over whatever
	 * it set. postAddCell later raises message cells to leading 9.
	 */
	public void applyFurtherFormatting(int col, Cell cell, boolean superSmall) {
		super.applyFurtherFormatting(col, cell, superSmall);
		cell.setLeading(8);
		cell.setVerticalAlignment(Element.ALIGN_TOP);
	}

	/**
	 * Column 9 (10 for delivery documents) uses 6pt dark grey. Every other column uses 8pt black.
	 */
	protected Font getFontforCol(BaseFont baseFont, int col) {
		int offset = 0;
		if (isTransDeliveryDoc) {
			offset = 1;
		}
		if (col == (9+offset)) {
			return new Font(baseFont, 6f, Font.NORMAL, Color.DARK_GRAY);
		} else {
			return new Font(baseFont, 8f, Font.NORMAL, Color.BLACK);
		}
	}

	public String getDocumentRefPrefix() {
		return documentRefPrefix;
	}

	/**
	 * writeReportHeader reads this when building the reference, so it has to be set before that
	 * call.
	 */
	public void setDocumentRefPrefix(String documentRefPrefix) {
		this.documentRefPrefix = documentRefPrefix;
	}

	/**
	 * The parent's table with a 1pt border on all four sides in the footer highlight colour.
	 */
	public Table createPdfTableAndSetHeadings(int cols, float[] colWidthPercs,SelectionTable jtable, BaseFont baseFont)
	throws BadElementException{
		Table table = super.createPdfTableAndSetHeadings(cols, colWidthPercs, jtable, baseFont);
		table.setBorder(Table.LEFT + Table.RIGHT + Table.TOP + Table.BOTTOM);
		table.setBorderColor(UIConstants.HIGHLIGHT_BACKGROUND_REPORT_FOOTER);
		table.setBorderWidth(1.0f);
		return table;
	}


	/**
	 * The barcode prefix comes from sellingMode, which writeReportHeader sets from the heading.
	 */
	private String getDocRefPrefix() {
		return sellingMode.getPrefixForDocuments();
	}


	/**
	 * Draws docRef as a Code 128 barcode through pdfWriter's direct content at x 70 and 102 points
	 * below the page top, e.g. y 740 on an 842-point page. The order number is set only for a
	 * positive Integer or any non-Integer value, so 0 never prints.
	 */
	public void writeStamp(Document document, SelectionTable jtable, int currentRow) throws DocumentException {

		String docRef = "";
		String internetOrderRef = null;
		if (isTransDeliveryDoc == false) {

			if (jtable.getValueAt(currentRow, 7) != null) {
				docRef = getDocRefPrefix() + jtable.getValueAt(currentRow, 7);
			}
			if (jtable.getColumnCount()-1 >= 32+columnOffset && jtable.getValueAt(currentRow, 32+columnOffset) != null) {
				if (jtable.getValueAt(currentRow, 32+columnOffset) instanceof Integer){
					if( ((Integer)jtable.getValueAt(currentRow, 32+columnOffset)).intValue() > 0) {
						internetOrderRef = "P" + jtable.getValueAt(currentRow, 32+columnOffset);
					}
				}else{
					internetOrderRef = "P" + jtable.getValueAt(currentRow, 32+columnOffset);
				}
			}
		} else {
			if (jtable.getValueAt(currentRow, 8) != null) {
				docRef = getDocRefPrefix() + jtable.getValueAt(currentRow, 8);
			}
			if (jtable.getValueAt(currentRow, 29+columnOffset) != null) {
				if (jtable.getValueAt(currentRow, 29+columnOffset) instanceof Integer){
					if( ((Integer)jtable.getValueAt(currentRow, 29+columnOffset)).intValue() > 0){
						internetOrderRef = "P" + jtable.getValueAt(currentRow, 29+columnOffset);
					}
				}else{
					internetOrderRef = "P" + jtable.getValueAt(currentRow, 29+columnOffset);
				}
			}
		} // transdelivery doc

		PdfContentByte cb = pdfWriter.getDirectContent();
		Barcode128 code128 = new Barcode128();
		code128.setCodeType(Barcode.CODE128);
		code128.setCode(docRef);
		code128.setBarHeight(18.5f);
		code128.setSize(12.2f);
		int barcodeX = 70;
		int barcodeY = (int)document.getPageSize().height() - 102;
		Image image128 = code128.createImageWithBarcode(cb, Color.BLACK, Color.WHITE);
		image128.setAbsolutePosition(barcodeX, barcodeY);
		float barcodeWidth = image128.width();
		document.add(image128);
		BaseFont bf = null;
		try {
			bf = BaseFont.createFont("Helvetica", BaseFont.WINANSI, false);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// human readable references next to the barcode
		if (internetOrderRef != null) {
			cb.beginText();
			// Text starts 2 points right of the barcode image. The reference sits 24 points above
			// its base and the order number 17 points above it, both at 6pt.
			cb.setTextMatrix(barcodeX + 2 + barcodeWidth, barcodeY + 17);
			cb.setFontAndSize(bf,  6f);
			cb.showText(internetOrderRef);
			cb.endText();
		}
		cb.beginText();
		cb.setTextMatrix(barcodeX + 2 + barcodeWidth, barcodeY + 24);
		cb.setFontAndSize(bf,  6f);
		// Slashes and backslashes are removed only from the printed text. The barcode encodes
		// docRef unchanged.
		cb.showText(docRef.replace("\\", "").replace("/", ""));
		cb.endText();
	}

	/**
	 * Delegates to NumberHelper.roundFloat. convertJTableFooter uses it for the sub total and
	 * carriage VAT sums.
	 */
	public static float roundFloat(float num) {
		return NumberHelper.roundFloat(num);
	}

	public int getColumnOffset() {
		return columnOffset;
	}

	/**
	 * Read by writeReportHeader and writeStamp for the order-reference column, so set it before
	 * either is called.
	 */
	public void setColumnOffset(int columnOffset) {
		this.columnOffset = columnOffset;
	}

}
