/*
 * A till-readings variant of PDFWriter. The main table prints at 65% width, and
 * addAdditionalTables then writes two blank lines followed by each additional table with its own
 * heading line. A table whose first heading is "payment breakdown" (any case) starts on a new page
 * and is followed by one row holding the strings passed to the constructor. An exception in any
 * single table is printed, and the loop moves on to the next table.
 */
package co.obvanex.model.utils;

import co.obvanex.model.utils.helpers.ArrayHelper;

import com.lowagie.text.Cell;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Table;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

public class PDFWriterTillReadings extends PDFWriter {

	/**
	 * Holds one String per cell of the line printed under the payment breakdown table, and the
	 * cast below requires String elements.
	 */
	Vector cashPlusChequesTotalLine = null;

	public PDFWriterTillReadings(Vector cashPlusChequesTotalLine) {
		super();
		this.cashPlusChequesTotalLine = cashPlusChequesTotalLine;

		tableWidth = 65F; // print at 65% width
	}

	@Override
	protected void addAdditionalTables(boolean copyContentToClipboard, Vector totalRows, Document document) {
		try {
			Table table = new Table(1);
			table.setDefaultCellBorder(0);
			table.addCell(new Cell(new Chunk(" ")));
			table.addCell(new Cell(new Chunk(" ")));
			table.setBorder(0);

			table.setWidth(100F);

			document.add(table);
		} catch (Exception ee) {
			ee.printStackTrace();
		}

		for (int i = 0; i < getAdditionalTables().length; i++) {
			try {
				// Width, hidden columns and heading display are reset for each table so that
				// settings from the previous table do not carry over.
				tableWidth = 100F;
				hideColumns = new ArrayList();
				showColumnHeadings = true;
				if (additionalHideCols != null && additionalHideCols[i] != null) {
					hideColumns = new ArrayList(ArrayHelper.convertArrayToVector(additionalHideCols[i]));
				}
				// add the heading of the additional table
				if (document != null) {
					Table table = new Table(1);
					table.setDefaultCellBorder(0);
					// The payment breakdown starts on a fresh page instead of getting a blank
					// spacer line.
					if (additionalReportHeadings[i][0].equalsIgnoreCase("payment breakdown")) {
						document.newPage();
					} else {
						table.addCell(new Cell(new Chunk(" ")));
					}
					table.addCell(new Cell(new Chunk(additionalReportHeadings[i][0])));
					table.setBorder(0);
					table.setWidth(100F);
					document.add(table);
				}

				convertJTableToPdfTable(getAdditionalTables()[i], copyContentToClipboard, additionalReportHeadings[i], document, additionalOverrideColWidthPercs[i], totalRows);
				if (additionalReportHeadings[i][0].equalsIgnoreCase("payment breakdown")) {
					Table table1 = new Table(cashPlusChequesTotalLine.size());
					table1.setDefaultCellBorder(0);
					for (Iterator iter = cashPlusChequesTotalLine.iterator(); iter.hasNext();) {
						String currencyCashPlusCheques = (String) iter.next();
						table1.addCell(new Cell(new Chunk(currencyCashPlusCheques)));
					}
					table1.setBorder(0);
					table1.setWidth(100F);

					document.add(table1);
				}
			} catch (Exception ee) {
				ee.printStackTrace();
			}

		}
	}

}
