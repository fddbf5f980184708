/*
 * Sends a run of product or address labels to a printer as raw command text through the Java Print
 * Service, on a thread of its own. The constructor hands an anonymous Runnable to Thread, so
 * start() runs one pass: read printer settings, build a form header with initialiseForm, then
 * build each label's text in the shared labelStr buffer and pass it to writeEpl2Command as a byte
 * print job. Before each label is sent, the run polls the service until its job queue is empty. A
 * progress bar with a Stop button tracks the run and can abort it. Settings come from the
 * PersistenceManager's system options, and recovery preferences are written at the end depending
 * on whether the run finished or failed.
 */
package co.obvanex.model.utils.helpers;

import co.obvanex.drivers.PoSCommPort;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.ProgressBar;
import co.obvanex.persistence.Labels;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.utils.PersistenceCalendar;
import co.obvanex.ui.backoffice.report.LabelDialog;
import co.obvanex.ui.till.TillPanel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TooManyListenersException;

import javax.comm.PortInUseException;
import javax.comm.UnsupportedCommOperationException;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;
import javax.print.attribute.standard.QueuedJobCount;
import javax.swing.JDialog;

/**
 * The class adds nothing beyond its constructor; all the work is in the Runnable passed to super,
 * and printing starts only when a caller calls start().
 */
public class PrintLabelWindowsPrinterThread extends Thread {

    boolean complete = false;
    /**
     * Static, so it is shared by every instance; each run overwrites it with the configured
     * AdditionalDelay plus defaultDelay, and both initialiseForm and the queue loop sleep on it.
     * If the option can't be read, whatever an earlier run left stays in place, which is 0 before
     * any run.
     */
    public static int additionalDelay = 0;
    /**
     * Base delay in milliseconds, added to the configured option: with the option at 0, each job
     * waits 500 ms after the queue empties.
     */
    public static int defaultDelay = 500;

    /**
     * rows holds one Hashtable per label row, keyed by the column names read below.
     * numLablesToPrint is the progress bar total, the copy count for every address row and one of
     * the checkpoint triggers. startFrom is a zero-based count of labels to skip across all rows,
     * not a row index. dateTo is only tested for null.
     */
    public PrintLabelWindowsPrinterThread(final JDialog parentWindow, final PersistenceManager pm, final boolean productLabels, final String labelFormatName, final ArrayList rows, final int numLablesToPrint, final int startFrom, final Timestamp dateTo, final int topMargin, final int leftMargin, final int density, final PrintService printService) {
        super(new Runnable() {
            // Command buffer shared by run, initialiseForm and writeEpl2Command; each send writes
            // the whole buffer, and most callers clear it right afterwards, so anything appended
            // before a send goes out in that job.
            String labelStr = "";

            public void run() {
        		try {
            		// Read once per run; if the read fails, the error is printed and the run goes
            		// on.
            		additionalDelay = pm.getSystemOption().getValueInt("[ConfigurationOptions, LabelPrinterSettings, AdditionalDelay]") + defaultDelay;
        		} catch(Exception ee){
        			ee.printStackTrace();
        		}
                int BATCH_SIZE = 5;
                // Filled by the Stop button listener on the UI thread and checked by this thread
                // after each label is built; any entry at all means a stop was requested.
                final ArrayList stopped = new ArrayList();
                // Taken before any printing, so the saved LastLabelPrintRun marks when this run
                // began.
                Timestamp timeAtStart = new Timestamp(new PersistenceCalendar().getTimeInMillis());
                // Stays -1 until initialiseForm succeeds, then becomes 0 and follows the last
                // labelCount reported to the bar; the catch block saves it as the resume point.
                int confirmedPrintLine = -1;
                final ProgressBar pb = new ProgressBar(numLablesToPrint, true, 3, 35, true, "Printing " + numLablesToPrint + " Label" + ((numLablesToPrint > 1) ? "s" : ""), ImageHelper.getImage("images/button_stock.gif"), " ");
                pb.setDecrement(false);
                pb.setUsePercentage(false);
                pb.start();
                pb.showStopButton("Stop!");
                // The same button acts as Stop first; once success renames it to Close, pressing
                // it hides the bar. Every press also adds to stopped, which has no effect after
                // the loop has ended.
                pb.addPropertyChangeListener("stop button", new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {
                        stopped.add("STOP");
                        if (pb.stopButton.getText().equals("Close")) {
                            pb.setVisible(false);
                        }
                    }
                });
                pb.enableStopButton();
                pb.setProgress(0, "Printing " + numLablesToPrint + " Label" + ((numLablesToPrint > 1) ? "s" : ""));
                // Address runs still create and drive the bar, but keep it hidden.
                if (productLabels == false) {
                    pb.setVisible(false);
                }
                // Forces the parent dialog, and its owner, to lay out and paint now, before this
                // thread spends a long time in sleeps and print calls.
                if (parentWindow != null) {
                    parentWindow.invalidate();
                    parentWindow.validate();
                    parentWindow.repaint();
                    parentWindow.paint(parentWindow.getGraphics());
                    if (parentWindow.getOwner() != null) {
                        parentWindow.getOwner().invalidate();
                        parentWindow.getOwner().validate();
                        parentWindow.getOwner().repaint();
                    }
                }

                int batchCount = 0;
                PoSCommPort psp = null;
                // With no service nothing is printed; the bar is closed and the method returns
                // before the try below, so neither the recovery preferences nor the finally block
                // run.
                if (printService == null) {
					pb.end();
					return;
				}
                try {
                    // A failure to read either option ends the run through the catch block.
                    int speed = pm.getSystemOption().getValueInt("[ConfigurationOptions, LabelPrinterSettings, Speed2]");
                    int dpi = pm.getSystemOption().getValueInt("[ConfigurationOptions, LabelPrinterSettings, DPI2]");
                    // Scale handed to getLabelLayout relative to 300 dpi: 300 gives 1, 203 gives
                    // about 0.677 and 600 gives 2.
                    float divisor = (dpi == 300) ? 1 : (dpi / 300f);
                    // Prices below 1000 use the first format, with two decimals; larger ones are
                    // cut to whole numbers and use the second, with grouping.
                    DecimalFormat sdf1 = new DecimalFormat("##0.00");
                    DecimalFormat sdf2 = new DecimalFormat("#,##0");
                    Labels labels = pm.getLabels();
                    int labelWidth = 0;
                    // On a first failure, a "^@" line is appended to whatever labelStr already
                    // holds and the header is built once more; a second failure goes to the outer
                    // catch. Nothing has been sent at this point.
                    try {
	            		labelWidth = initialiseForm(productLabels, labelFormatName, topMargin, leftMargin, density, psp, speed, labels, divisor);
                    } catch(Exception ee){
                		Thread.sleep(30);
        				Thread.yield();
        				labelStr += "^@" + "\n";
                		Thread.sleep(30);
        				Thread.yield();
	            		labelWidth = initialiseForm(productLabels, labelFormatName, topMargin, leftMargin, density, psp, speed, labels, divisor);
                    }
                    int numIdenticalCopies = 1;
                    int labelCount = 0;
                    // From here the catch block saves a real progress value instead of -1.
                    confirmedPrintLine = 0;
                    rowLoop:
                    for (int i = 0; i < rows.size(); i++) {
                        Hashtable row = (Hashtable) rows.get(i);
                        String desc1;
                        String desc;
                        String currencySymbol;
                        String code;
                        float price;
                        int numLabels = 0;
                        String ln1 = null;
                        String ln2 = null;
                        String ln3 = null;
                        String ln4 = null;
                        String ln5 = null;
                        String ln6 = null;
                        String ln7 = null;
                        String ln8 = null;
                        String ln9 = null;
                        String ln10 = null;
                        String ln11 = null;
                        String ln12 = null;
                        String ln13 = null;
                        String ln14 = null;
                        String ln15 = null;
                        String ln16 = null;
                        String ln17 = null;
                        String ln18 = null;
                        String ln19 = null;
                        String ln20 = null;
                        String ln21 = null;
                        String ln22 = null;
                        String ln23 = null;
                        String ln24 = null;
                        // Set only for address rows that carry a transaction id; it picks the
                        // R-prefixed id for the first line and the "n of m" counter for the last
                        // line.
                        boolean isTransactionBasedLabel = false;
                        if (productLabels == false) {

                            // Each address line is padded with spaces and cut to labelWidth, so a
                            // value missing from the row prints as the text "null". Padding plus
                            // value must reach labelWidth or substring throws, so the shortest
                            // padding limits the widths that work here.
                            desc1 = (row.get("ADDRESS_LINE1") + "                                                                                                                                          ").substring(0, labelWidth);
                            String desc2 = (row.get("ADDRESS_LINE2") + "                                                                                  ").substring(0, labelWidth);
                            String desc3 = (row.get("ADDRESS_LINE3") + "                                                                                                                                                                                                  ").substring(0, labelWidth);
                            String desc4 = (row.get("ADDRESS_LINE4") + "                                                                                                                                          ").substring(0, labelWidth);
                            String desc5 = (row.get("ADDRESS_LINE5") + "                                                                                                                                          ").substring(0, labelWidth);
                            String desc6 = (row.get("ADDRESS_LINE6") + "                                                                                                                                          ").substring(0, labelWidth);
                            String desc7 = (row.get("ADDRESS_LINE7") + "                                                                                                                                          ").substring(0, labelWidth);
                            String specialInstr = "" + row.get("SPECIAL_INSTR");

                            String transId1 = "" + row.get("TRANSACTION_ID");
                            String transId = "";
                            // Ids are zero-padded to 11 digits and prefixed with R: "1234" gets 7
                            // zeros and becomes "R00000001234", and ids of 11 or more digits get
                            // no zeros. An empty value or "0" means the account reference is
                            // printed instead.
                            if (transId1 != null && !transId1.equals("") && !transId1.equals("0")) {
                                int numZeros = 11 - transId1.length();
                                if (numZeros < 0) {
                                    numZeros = 0;
                                }
                                transId = "R" + "0000000000000".substring(0, numZeros) + transId1;
                                isTransactionBasedLabel = true;
                            }
                            numLabels = ((Number) row.get("NUM_LABELS")).intValue();
                            String accountRef = "" + row.get("ACCOUNT_REF");
                            String[] descs = {desc1, desc2, desc3, desc4, desc5, desc6, desc7};
                            // Blank lines are moved down so the address prints without gaps. Each
                            // pass lifts a line by at most one slot, so five passes close runs of
                            // up to five blanks: with A, blank, blank, B, pass one leaves B at
                            // index 2 and pass two at index 1.
                            for (int pass = 0; pass < 5; pass++) {
                                for (int column = 0; column < descs.length; column++) {
                                    if ((descs[column] == null || descs[column].trim().equals("")) && (column + 1 < descs.length)) {
                                        descs[column] = descs[column + 1];
                                        descs[column + 1] = "";
                                    }
                                }
                            }
                            if (isTransactionBasedLabel) {
                                ln1 = transId;
                            } else {
                                ln1 = accountRef;
                            }
                            ln2 = descs[0];
                            ln3 = descs[1];
                            ln4 = descs[2];
                            ln5 = descs[3];
                            ln6 = descs[4];
                            ln7 = descs[5];
                            ln8 = descs[6];
                            String formattedSpecialInstr = new JustifyString().left(48, specialInstr);
                            StringTokenizer st = new StringTokenizer(formattedSpecialInstr, "\n");
                            String si1;
                            String si2;
                            String si3;
                            String[] sis = new String[3];
                            int cnt = 0;
                            while (st.hasMoreElements() && cnt < 3) {
                                sis[cnt++] = st.nextToken();
                            }

                            si1 = "";
                            si2 = "";
                            si3 = "";
                            if (sis.length > 0 && sis[0] != null) {
                                si1 = "" + sis[0];
                            }
                            if (sis.length > 1 && sis[1] != null) {
                                si2 = "" + sis[1];
                            }
                            if (sis.length > 2 && sis[2] != null) {
                                si3 = "" + sis[2];
                            }

                            ln9 = si1;
                            ln10 = si2;
                            ln11 = si3;
                            ln12 = "";
                            // Address rows ignore the NUM_LABELS value read above: every row
                            // prints numLablesToPrint copies.
                            numLabels = numLablesToPrint;
                            numIdenticalCopies = 1;

                        } else {
                            desc = "" + row.get("DESCRIPTION");
                            // With a "~" in the format name, the description is cut at its first
                            // colon, so "Shirt:Blue" prints as "Shirt".
                            if (labelFormatName.contains("~")) {
                                desc = (desc != null && desc.indexOf(":") > -1) ? desc.substring(0, desc.indexOf(":")) : desc;
                            }
                            // desc1 holds the first labelWidth characters and desc2 the next
                            // labelWidth. Text beyond twice the width is not printed, and desc
                            // is padded so that it always reaches twice the width.
                            while (desc.length() < labelWidth + labelWidth) {
                                desc += " ";
                            }
                            desc1 = (desc + "                                                                                  ").substring(0, labelWidth);
                            String desc2 = (desc + "                                                                                  ").substring(labelWidth, labelWidth + labelWidth);
                            code = "";
                            // The symbol printed before prices; for euro it becomes a space,
                            // matching the extra oRE,35 line that initialiseForm adds for the same
                            // currency.
                            currencySymbol = "#";
                            if (pm.getCurrency().getDefaultCurrencyAbbreviation().toLowerCase().equals("eur")) {
                                currencySymbol = " ";
                            }

                            // Formats whose names contain "+" or "#" keep the code at the full
                            // label width; the others keep exactly six characters, padding short
                            // codes with spaces. Either way the code has at least two characters,
                            // which the substrings below need.
                            if (labelFormatName.contains("+") || labelFormatName.contains("#")) {
                                code = (row.get("CODE") + "                                                                        ").substring(0, labelWidth);

                            } else {
                                code = (row.get("CODE") + "        ").substring(0, 6);
                            }
                            // PRICE and NUM_LABELS must be Numbers; a missing value, or one of
                            // another type, throws and ends the run through the catch block.
                            price = ((Number) row.get("PRICE")).floatValue();
                            numLabels = ((Number) row.get("NUM_LABELS")).intValue();
                            // priceStr1 is right-aligned in 9 characters by prefixing 20 spaces
                            // and keeping the tail: 12.5 gives "  # 12.50", 1234.7 is cut to 1234
                            // and gives "  # 1,234", and 1234567 keeps only "1,234,567" and loses
                            // the symbol.
                            String priceStr1 = "                    " + currencySymbol + " " + ((price < 1000) ? sdf1.format(price) : sdf2.format((int) price));
                            String priceStr2 = currencySymbol + " " + ((price < 1000) ? sdf1.format(price) : sdf2.format((int) price));
                            priceStr1 = priceStr1.substring(priceStr1.length() - 9, priceStr1.length());

                            String priceNet = "" + row.get("PRICE_NET");
                            String priceVat = "" + row.get("PRICE_VAT");
                            String vatPerc = "" + row.get("VAT_PERC");
                            String rrp = "" + row.get("RRP");
                            String option1 = "" + row.get("OPTION1");
                            String option2 = "" + row.get("OPTION2");
                            String option3 = "" + row.get("OPTION3");
                            String manufacturerCode = "" + row.get("MANUFACTCODE");
                            String binLocation = "" + row.get("BINLOC");
                            String reorderCode = "" + row.get("REORDERCODE");
                            String brand = "" + row.get("BRAND");
                            String supplierCode = "" + row.get("SUPPLIERCODE");


                            // These optional columns fall back to 0 when absent or not numeric,
                            // because a missing value becomes the text "null"; they then print as
                            // "# 0.00".
                            float rrpNum = 0.0f;
                            try {
                                rrpNum = Float.parseFloat(rrp);
                            } catch (NumberFormatException nfe) {
                                rrpNum = 0.0f;
                            }
                            String rrpStr = currencySymbol + " " + ((rrpNum < 1000) ? sdf1.format(rrpNum) : sdf2.format((int) rrpNum));
                            float priceNetNum = 0.0f;
                            try {
                                priceNetNum = Float.parseFloat(priceNet);
                            } catch (NumberFormatException nfe) {
                                priceNetNum = 0.0f;
                            }
                            String priceNetStr = currencySymbol + " " + ((priceNetNum < 1000) ? sdf1.format(priceNetNum) : sdf2.format((int) priceNetNum));
                            float priceVatNum = 0.0f;
                            try {
                                priceVatNum = Float.parseFloat(priceVat);
                            } catch (NumberFormatException nfe) {
                                priceVatNum = 0.0f;
                            }
                            String priceVatStr = currencySymbol + " " + ((priceVatNum < 1000) ? sdf1.format(priceVatNum) : sdf2.format((int) priceVatNum));

                            ln1 = priceStr1;
                            ln2 = desc1;
                            ln3 = desc2;
                            ln4 = code.substring(0, 2);
                            ln5 = code.substring(2);
                            ln6 = code;
                            ln7 = priceStr2;
                            ln8 = desc1;
                            ln9 = desc2;
                            ln10 = "  " + code.substring(0, 2);
                            ln11 = code.substring(2);
                            if (labelFormatName.contains("#")) {
                                // For "#" formats the code is labelWidth long, so this needs a
                                // labelWidth of at least 6.
                                ln12 = code.substring(0, 6);
                            } else {
                                ln12 = code;
                            }
                            ln13 = priceNetStr;
                            ln14 = priceVatStr;
                            ln15 = vatPerc;
                            ln16 = rrpStr;
                            ln17 = option1;
                            ln18 = option2;
                            ln19 = option3;
                            ln20 = manufacturerCode;
                            ln21 = binLocation;
                            ln22 = reorderCode;
                            ln23 = brand;
                            ln24 = supplierCode;

                        }
						// Sends whatever labelStr holds before this row's labels. On the first row
						// that is the header built by initialiseForm; once a label has been sent
						// and the buffer cleared, this job is empty.
						writeEpl2Command(printService);
						
						labelStr = "";
	            		Thread.sleep(200);
						
                        // labelCount runs across all rows, so startFrom skips labels over row
                        // boundaries: with startFrom 3 and rows of 2 and 4 copies, both copies of
                        // the first row and the first copy of the second are skipped.
                        for (int q = 0; q < numLabels; q++) {
                            if (labelCount >= startFrom) {
                                // Each label is a "?" line, then its field lines in order, then a
                                // "P1" line.
                                labelStr += "?" + "\n";

                                if (productLabels == false) {
                                    if (isTransactionBasedLabel) {
                                        // Transaction labels carry a running counter such as "2 of
                                        // 3"; other address labels leave this line blank.
                                        ln12 = (q + 1) + " of " + numLabels;
                                    } else {
                                        ln12 = "";
                                    }
                                }
                                if (productLabels) {

                                    if (labelFormatName.toUpperCase().indexOf("V2") == -1) {
                                        labelStr += "" + ln1 + "\n";
                                        labelStr += "" + ln2 + "\n";
                                        labelStr += "" + ln3 + "\n";
                                        labelStr += "" + ln4 + "\n";
                                        labelStr += "" + ln5 + "\n";
                                        labelStr += "" + ln6 + "\n";
                                        labelStr += "" + ln7 + "\n";
                                        labelStr += "" + ln8 + "\n";
                                        labelStr += "" + ln9 + "\n";
                                        labelStr += "" + ln10 + "\n";
                                        labelStr += "" + ln11 + "\n";
                                        labelStr += "" + ln12 + "\n";
                                    } else {
                                        if (labelFormatName.toUpperCase().indexOf("V2") > -1) {
                                            labelStr += "" + ln1 + "\n";
                                        } else {
                                            labelStr += "" + ln7 + "\n";
                                        }
                                        labelStr += "" + ln2 + "\n";
                                        labelStr += "" + ln3 + "\n";
                                        labelStr += "" + ln4 + "\n";
                                        labelStr += "" + ln5 + "\n";
                                        labelStr += "" + ln6 + "\n";
                                        labelStr += "" + ln13 + "\n";
                                        labelStr += "" + ln14 + "\n";
                                        labelStr += "" + ln15 + "\n";
                                        labelStr += "" + ln16 + "\n";
                                        labelStr += "" + ln17 + "\n";
                                        labelStr += "" + ln18 + "\n";
                                        labelStr += "" + ln19 + "\n";
                                        labelStr += "" + ln20 + "\n";
                                        labelStr += "" + ln21 + "\n";
                                        labelStr += "" + ln22 + "\n";
                                        labelStr += "" + ln23 + "\n";
                                        labelStr += "" + ln24 + "\n";
                                    }
                                } else
                                {
                                    // Address fields are trimmed, and a blank field is sent as one
                                    // space, so each label still has twelve field lines.
                                    labelStr += "" + ("".equals(ln1.trim()) ? " " : ln1.trim()) + "\n";
                                    labelStr += "" + ("".equals(ln2.trim()) ? " " : ln2.trim()) + "\n";
                                    labelStr += "" + ("".equals(ln3.trim()) ? " " : ln3.trim()) + "\n";
                                    labelStr += "" + ("".equals(ln4.trim()) ? " " : ln4.trim()) + "\n";
                                    labelStr += "" + ("".equals(ln5.trim()) ? " " : ln5.trim()) + "\n";
                                    labelStr += "" + ("".equals(ln6.trim()) ? " " : ln6.trim()) + "\n";
                                    labelStr += "" + ("".equals(ln7.trim()) ? " " : ln7.trim()) + "\n";
                                    labelStr += "" + ("".equals(ln8.trim()) ? " " : ln8.trim()) + "\n";
                                    labelStr += "" + ("".equals(ln9.trim()) ? " " : ln9.trim()) + "\n";
                                    labelStr += "" + ("".equals(ln10.trim()) ? " " : ln10.trim()) + "\n";
                                    labelStr += "" + ("".equals(ln11.trim()) ? " " : ln11.trim()) + "\n";
                                    labelStr += "" + ("".equals(ln12.trim()) ? " " : ln12.trim()) + "\n";
                                }

                                labelStr += "P1" + "\n";

                                labelCount++;
                                batchCount++;
                                // The check comes after the label is built, so on a stop this
                                // label sits in labelStr unsent; the finally block then sends it
                                // with the closing JF line.
                                if (stopped.isEmpty() == false) {
                                    throw new Exception("Label Printing Stopped");
                                }
                                // Progress is confirmed at the first label, after every five
                                // printed labels and when labelCount reaches numLablesToPrint:
                                // with 12 labels and startFrom 0, the bar moves at 1, 6, 11 and
                                // 12.
                                if (batchCount >= BATCH_SIZE || labelCount == 1 || labelCount == numLablesToPrint) {
        							int maxloop = 0;
        							int lastAckCount = 0;
                                    if (productLabels) {
	        							while(batchCount < batchCount) {
									        Thread.sleep(400);
		        							if(lastAckCount != 0) {
		        								maxloop = 0;
		        								lastAckCount = 0;
		        							}
		        							if((maxloop++) > 10) {
		        								String reminder = "";
		        								String message = PoSCommPort.getLabelPrinterErrorMessage(reminder);
		        								throw new Exception("There is a problem with the Label Printer.\n\nReported error: "+message);
		        							}
	        							}
	        						} 
                                    // This is the value the catch block saves as the resume point
                                    // for a product run.
                                    confirmedPrintLine = labelCount;
                                    batchCount = 0;
                                    if (pb != null) {
                                        pb.increment(confirmedPrintLine);
                                    }
                                    if (pb != null) {
                                        pb.setTitle("Labels " + confirmedPrintLine + "/" + numLablesToPrint);
                                    }
                                }
                            } else {
                                // Skipped labels are counted and reported as done without building
                                // any text.
                                labelCount++;
                                confirmedPrintLine = labelCount;
                                if (pb != null) {
                                    pb.increment(confirmedPrintLine);
                                }
                                if (pb != null) {
                                    pb.setTitle("Labels " + confirmedPrintLine + "/" + numLablesToPrint);
                                }
                            }
                			// Each label, printed or skipped, waits for the service to report an
                			// empty queue before its text goes out as a job of its own; for a
                			// skipped label that job is empty.
                			boolean looping = true;
                      		int count = 0;
                			boolean printerKeptQueuing = false;
                			while(looping) {
                				// A service that is not accepting jobs ends the run at once
                				// through the catch block, with an exception that has no message.
                				PrinterIsAcceptingJobs piaj = printService.getAttribute(PrinterIsAcceptingJobs.class);
                				if(piaj != PrinterIsAcceptingJobs.ACCEPTING_JOBS) {
                					throw new Exception();
                				}
								// getAttribute returns null for an attribute the service doesn't
								// report, and a null here throws and ends the run through the
								// catch block.
								QueuedJobCount qjc = printService.getAttribute(QueuedJobCount.class);
            					System.out.println("" + q + "not yet called writeCommand"); 
            					// when the printer queue is empty then, send another job
                				if(qjc.equals(new QueuedJobCount(0))) {
                					System.out.println(""+(q) + "called writeCommand");
                					// The extra delay comes after the queue empties and before
                					// every send, so n labels wait at least n × additionalDelay,
                					// 500 ms each by default.
                					Thread.sleep(additionalDelay);
                					writeEpl2Command(printService);
        							labelStr = "";
                					looping = false;
                				} else {
        							// The queue is polled 21 more times, 1.5 s apart, about 31.5 s
        							// in all, before the run gives up on this label.
        							if(count++ > 20) {
		    							System.out.println("count" + count);
        								printerKeptQueuing = true; 
        								break;
        							}
        							Thread.sleep(1500);
                				}
                			}
                			// communication error was encountered so don't continue printing
                			if(printerKeptQueuing) {
                				// parentWindow must not be null here; when it is hidden it must be
                				// a LabelDialog, whose parent then shows the message.
                				if(parentWindow.isVisible()) {
                					TillPanel.displayMessage(parentWindow, "Could not communicate with label printer and please check the label printer connection!");
                				} else {
	                				TillPanel.displayMessage(((LabelDialog)parentWindow).parent, "Could not communicate with label printer and please check the label printer connection!");
                				}
                				// Thrown so that the catch block saves the resume point and the
                				// finally block sends any leftover text.
                				throw new Exception("Could not communicate with label printer");
                			}
                        }
                    }
                    // The start time is saved only for runs bounded by a date.
                    if (dateTo != null) {
                        pm.getSystemPreferences().setValue("LastLabelPrintRun", "" + timeAtStart.getTime());
                    }

                    // -1 clears the resume point a failed run would have saved, and the recovery
                    // file in the working directory is removed.
                    pm.getSystemPreferences().setValue("LastLabelPrintRunErrorLine", "-1");
                    new File("labelPrintRecovery.tmp").delete();
                    pb.setProgress(numLablesToPrint, "Completed");
                    // The new text makes the listener's next press hide the bar.
                    pb.stopButton.setText("Close");
                    pb.setTitle("Labels Complete");
                    pb.setState(0);
                } catch (Exception e) {

                    try {
                        // Only product runs save a resume point, the larger of the confirmed line
                        // and startFrom: a run told to start at 10 that fails after confirming 15
                        // saves 15, and one that fails before any confirmation saves 10.
                        if (productLabels == true) {
                            pm.getSystemPreferences().setValue("LastLabelPrintRunErrorLine", "" + ((confirmedPrintLine > startFrom) ? confirmedPrintLine : startFrom));
                        }
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    if (psp != null) {
                        try {
                            labelStr += "^@" + "\n";
                            labelStr += "JF" + "\n";
    						writeEpl2Command(printService);
                            psp.close();
                        } catch (Exception e1) {
                        }
                    }
                    // The error is reported through the bar before the bar is closed.
                    ExceptionManager.handleException(pb, e);
                    pb.end();


                } finally {

                    if (psp != null) {
                        try {
                            labelStr += "^@" + "\n";
                            labelStr += "JF" + "\n";
    						writeEpl2Command(printService);
                            psp.close();
                            psp = null;
                        } catch (Exception e) {
                        }
                    } else {

                        // Sends whatever labelStr still holds, such as a label built before a
                        // stop, followed by a JF line; a failure here is only printed.
                        try {
                            labelStr += "JF" + "\n";
    						writeEpl2Command(printService);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Sends the whole buffer as one job: bytes in the platform default charset, AUTOSENSE
            // flavor and no attributes. It does not clear labelStr, which the callers do, and it
            // echoes the buffer to standard output.
            private void writeEpl2Command(PrintService psZebra) throws PrintException {
                System.out.println(labelStr);
        		byte[] by = labelStr.getBytes();
        		DocFlavor	flavor = DocFlavor.BYTE_ARRAY.AUTOSENSE;
        		Doc	labelDoc = new SimpleDoc(by, flavor, null);
        		DocPrintJob	job = psZebra.createPrintJob();
        		job.print(labelDoc, null);
        			}

			// Appends the form header to labelStr without sending it and returns the label width
			// in characters. psp is only printed. The sleeps here only pause the thread and add 8
			// × (10 + additionalDelay) + 30 ms, which is 4110 ms when additionalDelay is 500. Any
			// failure is rethrown to run, which retries once.
			private int initialiseForm(boolean productLabels, String labelFormatName, int topMargin, int leftMargin, int density, PoSCommPort psp, int speed, Labels labels, float divisor) throws IOException, UnsupportedCommOperationException, PortInUseException, TooManyListenersException, PoSCommPort.AppAlreadyRunningException, InterruptedException, Exception {
				try { 
                        System.out.println("psp :" + psp);
                        System.out.println("psp is null ? : " + (psp == null));   

                        // The header is built in a fixed order: FK"GCFORM", a blank line, N,
                        // I7,1,044, the optional euro line, then density and speed, whose values
                        // go in unchanged.
                        labelStr += "FK\"GCFORM\"" + "\n";
                        Thread.sleep(10 + additionalDelay);
        			Thread.yield();
                		Thread.sleep(30);
        				Thread.yield(); 
                        Thread.sleep(10 + additionalDelay);
                			Thread.yield();
        				
                        labelStr += "" + "\n";
                        Thread.sleep(10 + additionalDelay);
                		Thread.yield(); 
                        labelStr += "N" + "\n";
                		Thread.sleep(10 + additionalDelay);
        				Thread.yield(); 
                        labelStr += "I7,1,044" + "\n";
                if (pm.getCurrency().getDefaultCurrencyAbbreviation().toLowerCase().equals("eur")) {
                    labelStr += "oRE,35" + "\n";
                }
                Thread.sleep(10 + additionalDelay);
       			Thread.yield();
                labelStr += "D" + density + "\n";
                		Thread.sleep(10 + additionalDelay);
        				Thread.yield(); 
                labelStr += "S" + speed + "\n";
                		Thread.sleep(10 + additionalDelay);
        				Thread.yield(); 
                String labelLayout = null;
                try {
                	// The layout text comes from Labels for the chosen format, margins, label kind
                	// and dpi scale, and is appended after the settings lines; an error is printed
                	// and rethrown.
                	labelLayout = labels.getLabelLayout(labelFormatName, topMargin, leftMargin, productLabels, divisor);
	                labelStr += labelLayout;
                    System.err.println(labelStr);
                } catch(Exception ee){
                    ee.printStackTrace();
                    throw ee;
                }
                Thread.sleep(10 + additionalDelay);
        		Thread.yield(); 
                // The width defaults to 20. If the layout contains "V01", the two characters
                // starting four places after it are read as the width, so "V01,32" gives 32. Only
                // a non-numeric pair falls back to 20; with fewer than six characters from "V01"
                // to the end, substring throws out of this method.
                int labelWidth = 20;
                if (labelLayout.indexOf("V01") > -1) {
                    String width = labelLayout.substring(labelLayout.indexOf("V01") + 4, labelLayout.indexOf("V01") + 6);
                    try {
                        labelWidth = Integer.parseInt(width);
                    } catch (NumberFormatException nfe) {
                        labelWidth = 20;
                    }
                }
				return labelWidth;
				} catch(Exception ee){
					throw ee;
                }
			}
        });
    }
}
