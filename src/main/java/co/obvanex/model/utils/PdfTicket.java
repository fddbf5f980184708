/*
 * Creates ticket PDFs from a template PDF and opens each one for printing. writeTicket finds the
 * named layout among the SystemTickets layouts and builds a PDFDocumentWriter, which imports page
 * 1 of the template and opens an output file under reports/tickets. It then draws one copy of that
 * page for each unit of qty. Each configured text of the layout is drawn at its position, with
 * tokens replaced by the sale values, and the two barcode tokens are drawn as Code 128 images; a
 * name ending in .pdf is copied without any overlay. The file is closed in a finally block and
 * opened with the default handler when drawing succeeded.
 */
package co.obvanex.model.utils;

import co.obvanex.model.utils.helpers.FileHelper;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.persistence.SystemTickets;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.Barcode128;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;

public class PdfTicket {

	/**
	 * A layout text is replaced only when it equals one of these placeholders exactly. TOKENS
	 * keeps them in the same order as the values array in writeTicket, so index i of one maps to
	 * index i of the other.
	 */
	public static String TOKEN_ARTICLE_CODE = "[article_code]";
	public static String TOKEN_ARTICLE_DESCRIPTION = "[article_description]";
	public static String TOKEN_ARTICLE_PRICE = "[article_price]";
	public static String TOKEN_TRANSACTION_ID = "[transaction_id]";
	public static String TOKEN_ARTICLE_BARCODE = "[article_barcode]";
	public static String TOKEN_TRANSACTION_BARCODE = "[transaction_barcode]";
	public static String TOKEN_CUSTOMER_NAME = "[customer_name]";

	public static String[] TOKENS = new String[] {
		TOKEN_ARTICLE_CODE,
		TOKEN_ARTICLE_DESCRIPTION,
		TOKEN_ARTICLE_PRICE,
		TOKEN_TRANSACTION_ID,
		TOKEN_ARTICLE_BARCODE,
		TOKEN_TRANSACTION_BARCODE,
		TOKEN_CUSTOMER_NAME
	};

	/**
	 * Opens the template and the output file in its constructor. The caller draws through cb and
	 * document and must call close to finish the file.
	 */
	private static class PDFDocumentWriter {

		Document document = null;

		PdfContentByte cb = null;

		PdfImportedPage importedPage = null;

		String ticketName = null;
		File ticketDoc = null;

		public PDFDocumentWriter(String docname, String selectedTicketName, String code, String name, int qty, float price, int transactionId, String customerName) throws FileNotFoundException, DocumentException {
			PdfReader reader = null;
			try {
				// The template is read from formats/tickets, relative to the working directory.
				reader = new PdfReader("formats/tickets/" + docname);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}

			reader.getNumberOfPages();

			Rectangle psize = reader.getPageSize(1);

			// The output page size is copied from template page 1, so the imported page fills it
			// when placed at the origin.
			document = new Document(psize, 50F, 50F, 50F, 50F); // 50 margin on each side
			
			PdfWriter writer = null;

			// A missing customer is replaced by a fixed word so that the file name has no empty
			// part.
			if (customerName == null || customerName.equals("")) {
				customerName = "nocustomer";
			}
			// For example, Ticket1, 234533 and AA2000 with no customer give
			// Ticket1_234533_AA2000_nocustomer.pdf.
			ticketName = selectedTicketName + "_" + transactionId + "_" + code + "_" + customerName + ".pdf";
			ticketDoc = new File("reports/tickets", ticketName);
			// Creates reports/tickets if it is missing, since FileOutputStream cannot create
			// parent folders.
			ticketDoc.getParentFile().mkdirs();
			writer = PdfWriter.getInstance(document, new FileOutputStream(ticketDoc));

			document.open();
			cb = writer.getDirectContent();

			// Page 1 of the template is imported once and reused as the background of every copy.
			importedPage = writer.getImportedPage(reader, 1);
		}

		public PdfContentByte getCb() {
			return cb;
		}

		public void setCb(PdfContentByte cb) {
			this.cb = cb;
		}

		public Document getDocument() {
			return document;
		}

		public void setDocument(Document document) {
			this.document = document;
		}

		public void close() {
			if (document != null) {
				document.close();
			}
		}

	}

	/**
	 * A sample run that writes a ticket with three copies, one page each, and opens it.
	 */
	public static void main(String[] args) {
		writeTicket("Ticket1", "AA2000", "Test Product that has really long name like the furniture stores have", 3, 14560.99f, 234533, "Mr J Example");
	}

	public static String writeTicket(String selectedTicketName, String code, String name, int qty, float price, int transactionId, String customerName)  {

		String ticketName = null;
		try {
			
			// Groups the integer part by thousands and keeps two decimals, so 14560.99 becomes
			// "14,560.99".
			DecimalFormat dc = new DecimalFormat("#,###,##0.00");
			
			// The values follow the order of TOKENS. The two barcode entries never reach the text
			// branch, because barcode tokens take the image branch instead.
			String[] TOKEN_VALUES = new String[] {
				code,
				name,
				dc.format(price),
				transactionId + "",
				code,
				transactionId + "",
				customerName == null ? "" : customerName
			};
			
	
			SystemTickets systemTickets = new SystemTickets();
			for (int ticketIndex = 1; ticketIndex <= systemTickets.ticketsLayouts; ticketIndex++) {
				// For example, ticketIndex 2 gives "[TicketLayouts, Ticket2, Name]". The layout's
				// name is compared with selectedTicketName ignoring case.
				String key = StringHelper.replace("[TicketLayouts, Ticket#, Name]", "Ticket#", "Ticket" + ticketIndex);
				if (selectedTicketName.endsWith(".pdf") || systemTickets.getValue(key).equalsIgnoreCase(selectedTicketName)) {
	
					String docname = "";

					// a name ending in .pdf is used directly as the document,
					// without overlaying any data
					boolean overlayData = true;
					if (selectedTicketName.endsWith(".pdf")) {
						key = selectedTicketName;
						docname = selectedTicketName;
						overlayData = false;
					} else {
						key = StringHelper.replace("[TicketLayouts, Ticket#, Template]", "Ticket#", "Ticket" + ticketIndex);
						docname = systemTickets.getValue(key) + "";
					}

					PDFDocumentWriter pdfDocWriter = new PDFDocumentWriter(docname, selectedTicketName, code, name, qty, price, transactionId, customerName);
	
					ticketName = pdfDocWriter.ticketName;
					try {
	
						// loop over copies to be done
						for (int page=0; page < qty;page++) {
							
							pdfDocWriter.document.newPage();
							pdfDocWriter.cb.addTemplate(pdfDocWriter.importedPage, 1f, 0, 0, 1f, 0, 0);
		
							if (overlayData) {
								// overlay the texts and barcodes of the layout
								for (int textIndex = 1; textIndex <= ((Integer)systemTickets.ticketTexts.get(ticketIndex)).intValue(); textIndex++) {
									key = systemTickets.hashReplaceKey("[TicketLayouts, Ticket#, Text#, Ypos]", ticketIndex, textIndex);
									String textFontName = systemTickets.getValue(systemTickets.hashReplaceKey("[TicketLayouts, Ticket#, Text#, TextFontName]", ticketIndex, textIndex));
									int textX = systemTickets.getValueInt(systemTickets.hashReplaceKey("[TicketLayouts, Ticket#, Text#, Xpos]", ticketIndex, textIndex));
									int textY = systemTickets.getValueInt(systemTickets.hashReplaceKey("[TicketLayouts, Ticket#, Text#, Ypos]", ticketIndex, textIndex));
									int textFontSize = systemTickets.getValueInt(systemTickets.hashReplaceKey("[TicketLayouts, Ticket#, Text#, TextFontSize]", ticketIndex, textIndex));
									String text = systemTickets.getValue(systemTickets.hashReplaceKey("[TicketLayouts, Ticket#, Text#, TextContent]", ticketIndex, textIndex));
									int textWidth = systemTickets.getValueInt(systemTickets.hashReplaceKey("[TicketLayouts, Ticket#, Text#, MaxTextWidth]", ticketIndex, textIndex));
									int textColour = systemTickets.getValueInt(systemTickets.hashReplaceKey("[TicketLayouts, Ticket#, Text#, TextColour]", ticketIndex, textIndex));
									float barcodeHeight = new Double(systemTickets.getValueDouble(systemTickets.hashReplaceKey("[TicketLayouts, Ticket#, Text#, barcodeHeight]", ticketIndex, textIndex))).floatValue();
	
									// A font name that is null, blank or the string "null" falls
									// back to Helvetica. A font size of 0 falls back to 12.
									if (textFontName == null || textFontName.equalsIgnoreCase("null") || textFontName.trim().equals("")) {
										textFontName = "Helvetica"; // set default
									}
	
									if (textFontSize == 0) {
										textFontSize = 12; // set default
									}
	
									// write plain text to pdf
									PdfContentByte cb = pdfDocWriter.getCb();
									BaseFont bf;
	
									// The name goes straight to BaseFont.createFont with WinAnsi
									// encoding and no embedding, so it must be a font iText can
									// resolve.
									bf = BaseFont.createFont(textFontName, BaseFont.WINANSI, false);
	
									if (!text.equals(TOKEN_ARTICLE_BARCODE) && !text.equals(TOKEN_TRANSACTION_BARCODE)) {
	
										// Only a text that equals a token exactly is replaced, and
										// a token inside longer text prints unchanged.
										for (int i=0; i < TOKENS.length; i++) {
											if (text.equals(TOKENS[i])) {
												text = TOKEN_VALUES[i];
											}
										}
	
										// A positive MaxTextWidth cuts the text to that many
										// characters; for example, a width of 20 keeps the first
										// 20 characters. A width of 0 or less means no limit.
										if (textWidth > 0 && text.length() > textWidth) {
											text = text.substring(0, textWidth);
										}
	
										cb.beginText();
										// Coordinates are PDF points measured from the lower-left
										// corner of the page.
										cb.setTextMatrix(textX, textY); // Xpos,
										// Ypos
										cb.setColorFill(new Color(textColour));
										cb.setFontAndSize(bf, textFontSize);
										cb.showText(text); // Text
										cb.endText();
	
									} else {
										// write barcode to pdf
										Barcode128 code128 = new Barcode128();
										code128.setCodeType(Barcode128.CODE128);
										code128.setFont(null); // no text under the bars
										// The article barcode encodes the article code, and the
										// transaction barcode encodes the transaction id.
										code128.setCode(text.equals(TOKEN_ARTICLE_BARCODE)? code : transactionId + "");
	
										code128.setBarHeight(barcodeHeight);
	
										Image image128 = code128.createImageWithBarcode(cb, null, null);
	
										// The barcode's lower-left corner is placed at the same
										// Xpos/Ypos that a text would use.
										image128.setAbsolutePosition(textX, textY);
										pdfDocWriter.document.add(image128);
									}
	
								}
							}
						}
	
					}
					catch (Exception e) {
						// Clearing ticketName keeps the partly written file from being opened
						// below.
						e.printStackTrace();
						ticketName = null;
					} finally {
						// Closing in finally finishes the output file even when drawing failed.
						pdfDocWriter.close();
					}
	
					if (ticketName != null) {
						printTicket(pdfDocWriter.ticketDoc);
					}
					// A .pdf name is fully handled on the first pass, so the loop stops rather
					// than writing it again for every layout index.
					if (!overlayData) {
						break;
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// This is the name of the last ticket written. It is null if no layout matched, the
		// writer failed to start or the last ticket could not be drawn.
		return ticketName;
	}

	/**
	 * A failure to open the file is printed and swallowed, so writeTicket still returns the ticket
	 * name.
	 */
	public static void printTicket(File pdfDoc) {
		try {
			// This hands the file to the default file-type handler, which opens it.
			FileHelper.openWithDefaultHandler("" + pdfDoc.getAbsoluteFile());
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

}
