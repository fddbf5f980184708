/*
 * Prints a run of product price labels or address labels on a serial label printer from a
 * background thread, and shows progress in a ProgressBar with a stop button. The run method claims
 * the printer port and calls initialiseForm to send setup commands and the layout that Labels
 * returns. It then turns each row Hashtable into up to 24 field values and writes them once per
 * label copy. For product labels the worker waits for printer acknowledgements after the first
 * label, after each batch of five and at the last label. A missed acknowledgement, a setup failure
 * or a stop press all end in one catch block, and the outcome is saved in system preferences.
 */
package co.obvanex.model.utils.helpers;

import co.obvanex.drivers.PoSCommPort;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.ProgressBar;
import co.obvanex.persistence.Labels;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.utils.PersistenceCalendar;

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
import javax.swing.JDialog;

/**
 * Thread whose body is the Runnable built in the constructor. Nothing is printed until the caller
 * starts the thread, and the Runnable captures every constructor parameter as a final local.
 */
public class PrintLabelThread extends Thread {
    boolean complete = false;
    /**
     * Extra milliseconds added to each pause between printer commands. It is static, so every
     * instance shares it. run reloads it from the AdditionalDelay system option before
     * initialiseForm reads it; if that lookup throws, the value left by an earlier run is kept,
     * starting from 0.
     */
    public static int additionalDelay = 0;

    /**
     * rows holds one Hashtable per product or address. numLablesToPrint is the expected total for
     * product runs and the copy count per row for address runs. startFrom is how many leading
     * labels to count without printing, and dateTo only decides whether the run time is saved. The
     * margins and density go to the layout and the printer setup.
     */
    public PrintLabelThread(final JDialog parentWindow,
                            final PersistenceManager pm,
                            final boolean productLabels,
                            final String labelFormatName,
                            final ArrayList rows,
                            final int numLablesToPrint,
                            final int startFrom,
                            final Timestamp dateTo,
                            final int topMargin, final int leftMargin, final int density) {




        // The work is passed to the Thread constructor as an anonymous Runnable, so all working
        // state lives in locals of run, apart from the shared static additionalDelay.
        super(new Runnable() {
            public void run() {
                PoSCommPort psp;

                System.out.println("DEBUG DOESN\'T WORK");

                try{
                    additionalDelay = pm.getSystemOption().getValueInt("[ConfigurationOptions, LabelPrinterSettings, AdditionalDelay]");
                }
                catch(Exception ee) {
                    ee.printStackTrace();
                }


                // Number of sent labels between acknowledgement checks; see the wait condition in
                // the print loop.
                int BATCH_SIZE = 5;

                // Acts as a flag between the progress bar listener and this worker. The listener
                // adds an entry, and the print loop throws once the list is not empty. It is final
                // so that the listener class can capture it.
                final ArrayList stopped = new ArrayList();


                // Captured before any printing, so the saved LastLabelPrintRun marks when this run
                // began rather than when it ended.
                Timestamp timeAtStart = new Timestamp(new PersistenceCalendar().getTimeInMillis());

                // Stays -1 until the printer is initialised, then counts labels that were
                // confirmed or skipped. On failure the resume line is the larger of this value and
                // startFrom.
                int confirmedPrintLine = -1;

                final ProgressBar pb = new ProgressBar(
                        numLablesToPrint, true, 3, 35, true,
                        "Printing " + numLablesToPrint + " Label" + (numLablesToPrint > 1 ? "s" : ""),
                        ImageHelper.getImage("images/button_stock.gif"), " "
                );



                /* set some progress bar properties */
                pb.setDecrement(false);
                pb.setUsePercentage(false);

                pb.start();
                pb.showStopButton("Stop!");
                // The same button acts as Stop during printing and as Close after success. Every
                // press records a stop, and a press once the text reads Close also hides the bar.
                pb.addPropertyChangeListener("stop button", new PropertyChangeListener() {
                    public void propertyChange(final PropertyChangeEvent evt) {
                        stopped.add("STOP");
                        if(pb.stopButton.getText().equals("Close")) {
                            pb.setVisible(false);
                        }
                    }
                });
                /* enable the stop button */
                pb.enableStopButton();
                pb.setProgress(
                        0,
                        "Printing " + numLablesToPrint + " Label" + (numLablesToPrint > 1 ? "s" : "")
                );

                // Address label runs keep updating the bar but never show it.
                if (!productLabels) {
                    pb.setVisible(false);
                }

                // repaint the parent window and its owner
                if (parentWindow != null) {
                    // Forces the dialog, and then its owner, to lay out and redraw after the
                    // progress bar appears.
                    parentWindow.invalidate();
                    parentWindow.validate();
                    parentWindow.repaint();
                    // repaint only queues a redraw; calling paint with the window's own Graphics
                    // draws it at once.
                    parentWindow.paint(parentWindow.getGraphics());

                    if (parentWindow.getOwner() != null) {
                        parentWindow.getOwner().invalidate();
                        parentWindow.getOwner().validate();
                        parentWindow.getOwner().repaint();
                    }
                }

                int batchCount = 0;

                psp = null;
                try {
                    int speed = pm.getSystemOption().getValueInt(
                            "[ConfigurationOptions, LabelPrinterSettings, Speed2]");
                    int dpi = pm.getSystemOption().getValueInt(
                            "[ConfigurationOptions, LabelPrinterSettings, DPI2]");
                    // Layout coordinates are scaled by dpi divided by 300. For example, a 203 dpi
                    // printer gives a divisor of about 0.677, while 300 dpi keeps 1.
                    float divisor = 1f;
                    if (dpi != 300) {
                        divisor = dpi / 300f;
                    }




                    // Claims the port configured for the label printer. The port is written to and
                    // closed again in both the catch and the finally blocks.
                    psp = PoSCommPort.claimSerialPort(pm, "label");

                    // sdf1 formats prices below 1000 with two decimals, so 12.5 becomes 12.50.
                    // sdf2 formats larger prices as whole numbers with grouping, so 1234.56 is
                    // truncated to 1234 and shown as 1,234.
                    DecimalFormat sdf1 = new DecimalFormat("##0.00");
                    DecimalFormat sdf2 = new DecimalFormat("#,##0");

                    Labels labels = pm.getLabels();

                    // Clears acknowledgements and received text before setup, so that earlier
                    // traffic is not taken for replies.
                    psp.resetAckCounter();
                    psp.clearReceiveString();

                    int labelWidth = 0;
                    try {
                        // initialiseForm returns the label width in characters, and that width
                        // limits every text field below.
                        labelWidth = initialiseForm(productLabels, labelFormatName, topMargin, leftMargin, density, psp, speed, labels, divisor);
                    }
                    catch (Exception ee) {
                        // reset the printer and try the initialisation once more
                        Thread.sleep(30);
                        Thread.yield();
                        // When setup fails, the reset string is sent between short pauses and
                        // setup is retried once. On a development system the retry is skipped and
                        // labelWidth stays 0, so text cut to that width comes out empty. If the
                        // retry also throws, the outer catch handles it.
                        psp.write("^@\n", false, true, true);
                        Thread.sleep(30);
                        Thread.yield();
                        if (!pm.isOnDev()) {
                            labelWidth = initialiseForm(productLabels, labelFormatName, topMargin, leftMargin, density, psp, speed, labels, divisor);
                        }
                    }

                    int numIdenticalCopies = 1;
                    int labelCount = 0;

                    // Setup is done; from here on the value only grows as labels are confirmed or
                    // skipped.
                    confirmedPrintLine = 0;

                    for (int rowCount = 0; rowCount < rows.size(); rowCount++) {
                        Hashtable row = (Hashtable) rows.get(rowCount);
                        int numLabels = 0;

                        // v1 to v24 are the field values for one row. Each branch below fills
                        // them, and the write loop sends a fixed subset that depends on the label
                        // type and the format name.
                        String v1= null, v2= null, v3 = null, v4= null, v5 = null, v6 = null, v7 = null, v8 = null, v9 = null, v10 = null, v11 = null,
                                v12 = null, v13 = null, v14 = null, v15 = null, v16 = null, v17 = null, v18 = null, v19 = null, v20 = null,
                                v21 = null, v22 = null, v23 = null, v24 = null;

                        boolean isTransactionBasedLabel = false;

                        if (!productLabels) {
                            // Each address line is padded with spaces and then cut to exactly
                            // labelWidth characters, so longer lines are truncated.
                            String desc1 = (row.get("ADDRESS_LINE1") + "                                                                                                                                          ").substring(0, labelWidth);
                            String desc2 = (row.get("ADDRESS_LINE2") + "                                                                                  ").substring(0, labelWidth);
                            String desc3 = (row.get("ADDRESS_LINE3") + "                                                                                                                                                                                                  ").substring(0, labelWidth);
                            String desc4 = (row.get("ADDRESS_LINE4") + "                                                                                                                                          ").substring(0, labelWidth);
                            String desc5 = (row.get("ADDRESS_LINE5") + "                                                                                                                                          ").substring(0, labelWidth);
                            String desc6 = (row.get("ADDRESS_LINE6") + "                                                                                                                                          ").substring(0, labelWidth);
                            String desc7 = (row.get("ADDRESS_LINE7") + "                                                                                                                                          ").substring(0, labelWidth);


                            String specialInstr = row.get("SPECIAL_INSTR") + "";

                            String transId1 = row.get("TRANSACTION_ID") + "";
                            String transId = "";

                            // A non-empty, non-zero transaction id is zero-padded to 11 digits and
                            // prefixed with R, so 1234 gets 7 zeros and becomes R00000001234. Ids
                            // of 11 or more digits get no zeros. Such labels also get a copy
                            // counter in v12.
                            if (transId1 != null && !transId1.equals("") && !transId1.equals("0")) {
                                int numZeros = 11 - transId1.length();
                                if (numZeros < 0) {
                                    numZeros = 0;
                                }
                                transId = "R" + "0000000000000".substring(0, numZeros) + transId1;

                                isTransactionBasedLabel = true;
                            }


                            numLabels = ((Number) row.get("NUM_LABELS")).intValue();


                            String accountRef = row.get("ACCOUNT_REF") + "";

                            String[] descs = new String[]{
                                    desc1, desc2, desc3, desc4, desc5, desc6, desc7
                            };

                            // move blank address lines to the end
                            for (int descPass = 0; descPass < 5; descPass++) {
                                // Each pass pulls the next line into a blank slot and blanks the
                                // slot it came from, so a line moves up one place per pass: A,
                                // blank, B becomes A, B, blank. Five passes are made over the
                                // seven lines.
                                for (int descIndex = 0; descIndex < descs.length; descIndex++) {
                                    if ((descs[descIndex] == null || descs[descIndex].trim().equals(""))
                                            && descIndex + 1 < descs.length) {
                                        descs[descIndex] = descs[descIndex + 1];
                                        descs[descIndex + 1] = "";
                                    }
                                }
                            }

                            // The first field holds the transaction reference when there is one,
                            // otherwise the account reference.
                            if (isTransactionBasedLabel) {
                                v1 = transId;
                            } else {
                                v1 = accountRef;
                            }
                            v2 = descs[0];

                            v3 = descs[1];
                            v4 = descs[2];
                            v5 = descs[3];
                            v6 = descs[4];
                            v7 = descs[5];
                            v8 = descs[6];

                            JustifyString js = new JustifyString();
                            // The special instructions are passed to JustifyString.left with 48
                            // and the result is split on newlines. Only the first three pieces are
                            // kept, for v9 to v11, and any missing piece stays an empty string.
                            String formattedSpecialInstr = js.left(48, specialInstr);

                            StringTokenizer st = new StringTokenizer(formattedSpecialInstr, "\n");
                            String[] sis = new String[3];
                            int cnt = 0;
                            while (st.hasMoreElements() && cnt < 3) {
                                sis[cnt++] = st.nextToken();
                            }


                            v9 = "";
                            v10 = "";
                            v11 = "";

                            if (sis.length > 0 && sis[0] != null) {
                                v9 = sis[0] + "";
                            }
                            if (sis.length > 1 && sis[1] != null) {
                                v10 = sis[1] + "";
                            }
                            if (sis.length > 2 && sis[2] != null) {
                                v11 = sis[2] + "";
                            }

                            v12 = "";
                            // For address labels the row's NUM_LABELS is replaced, so every
                            // address row prints numLablesToPrint copies. The same number is the N
                            // in the copy counter.
                            numLabels = numLablesToPrint;
                            numIdenticalCopies = 1;
                        } else {
                            String desc = row.get("DESCRIPTION") + "";
                            // Format names containing ~ drop everything from the first colon
                            // onwards, so Widget: blue prints as Widget.
                            if (labelFormatName.contains("~")) {
                                desc = (desc != null && desc.indexOf(":") > -1 ? desc.substring(0, desc.indexOf(":")) : desc);
                            }
                            String descPadded = desc + "                                                                                  ";
                            // The padding is grown to two full widths so that both substrings
                            // below stay in range.
                            while (descPadded.length() < labelWidth + labelWidth) {
                                descPadded += " ";
                            }
                            String desc1 = descPadded.substring(0, labelWidth);
                            // The second description line holds characters labelWidth to
                            // 2×labelWidth. The padding is extended until the text reaches
                            // 2×labelWidth.
                            String desc2 = descPadded.substring(labelWidth, labelWidth + labelWidth);

                            String code = "";
                            String currencySymbol = "#";
                            // Formats whose names contain + or # pad or cut the code to the label
                            // width; all others pad or cut it to six characters. The later
                            // substring(0, 2) and, for #, substring(0, 6) depend on this padding.
                            if (labelFormatName.contains("+") || labelFormatName.contains("#")) {
                                code = (row.get("CODE") + "                                                                        ").substring(0, labelWidth);
                            } else {
                                code = (row.get("CODE") + "        ").substring(0, 6);
                            }

                            float price = ((Number) row.get("PRICE")).floatValue();

                            numLabels = ((Number) row.get("NUM_LABELS")).intValue();


                            // priceStr1 puts # and the price after 20 spaces, and the substring
                            // below keeps its last nine characters so the price is right aligned.
                            // For example, 12.5 gives # 12.50 with two leading spaces.
                            String priceStr1 = "                    # " + (price < 1000 ? sdf1.format(price) : sdf2.format((int) price));
                            String priceStr2 = "" + currencySymbol + " " + (price < 1000 ? sdf1.format(price) : sdf2.format((int) price));

                            priceStr1 = priceStr1.substring(priceStr1.length() - 9, priceStr1.length());

                            String priceNet = row.get("PRICE_NET") + "";
                            String priceVat = row.get("PRICE_VAT") + "";
                            String vatPerc = row.get("VAT_PERC") + "";
                            String rrp = row.get("RRP") + "";

                            String option1 = row.get("OPTION1") + "";
                            String option2 = row.get("OPTION2") + "";
                            String option3 = row.get("OPTION3") + "";


                            String manufacturerCode = row.get("MANUFACTCODE") + "";
                            String binLocation = row.get("BINLOC") + "";
                            String reorderCode = row.get("REORDERCODE") + "";
                            String brand = row.get("BRAND") + "";
                            String supplierCode = row.get("SUPPLIERCODE") + "";


                            // RRP, net and VAT values arrive as text. Any value that does not
                            // parse as a float, including a missing value rendered as null, is
                            // shown as 0.00.
                            float rrpNum = 0.0f;
                            try {
                                rrpNum = Float.parseFloat(rrp);
                            } catch (NumberFormatException nfe) {
                                rrpNum = 0.0f;
                            }
                            String rrpStr = "" + currencySymbol + " " + (rrpNum < 1000 ? sdf1.format(rrpNum) : sdf2.format((int) rrpNum));


                            float priceNetNum = 0.0f;
                            try {
                                priceNetNum = Float.parseFloat(priceNet);
                            } catch (NumberFormatException nfe) {
                                priceNetNum = 0.0f;
                            }
                            String priceNetStr = "" + currencySymbol + " " + (priceNetNum < 1000 ? sdf1.format(priceNetNum) : sdf2.format((int) priceNetNum));


                            float priceVatNum = 0.0f;
                            try {
                                priceVatNum = Float.parseFloat(priceVat);
                            } catch (NumberFormatException nfe) {
                                priceVatNum = 0.0f;
                            }
                            String priceVatStr = "# " + (priceVatNum < 1000 ? sdf1.format(priceVatNum) : sdf2.format((int) priceVatNum));


                            v1 = priceStr1;
                            v2 = desc1;
                            v3 = desc2;

                            // The code is split after its first two characters into v4 and v5, and
                            // again into v10 (indented by two spaces) and v11. v8 and v9 repeat
                            // the two description lines.
                            v4 = code.substring(0, 2);
                            v5 = code.substring(2);

                            v6 = code;

                            v7 = priceStr2;

                            v8 = desc1;
                            v9 = desc2;

                            v10 = "  " + code.substring(0, 2);
                            v11 = code.substring(2);

                            // Formats whose names contain # use only the first six characters of
                            // the code for v12.
                            if (labelFormatName.contains("#")) {
                                v12 = code.substring(0, 6);
                            } else {
                                v12 = code;
                            }

                            v13 = priceNetStr;
                            v14 = priceVatStr;
                            v15 = vatPerc;
                            v16 = rrpStr;

                            v17 = option1;
                            v18 = option2;
                            v19 = option3;

                            v20 = manufacturerCode;
                            v21 = binLocation;
                            v22 = reorderCode;
                            v23 = brand;
                            v24 = supplierCode;

                        }

                        // Each row yields numLabels copies. labelCount runs across all rows, so
                        // with startFrom 3 the first three labels of the run are counted and
                        // skipped, and the fourth is printed.
                        for (int currentNumLabels = 1; currentNumLabels <= numLabels; currentNumLabels++) {
                            if (labelCount >= startFrom) {
                                // start a new label
                                psp.write("?\n");

                                if (!productLabels) {
                                    if (isTransactionBasedLabel) {
                                        // Transaction labels number their copies, for example 2 of
                                        // 3 for the second of three. Other address labels leave
                                        // v12 blank.
                                        v12 = ((currentNumLabels - 1) + 1) + " of " + (numLabels);
                                    } else {
                                        v12 = "";
                                    }
                                }

                                if(productLabels) {

                                    // Format names without V2, in any case, send v1 to v12. V2
                                    // formats send v1 to v6 followed by v13 to v23.
                                    if(labelFormatName.toUpperCase().indexOf("V2") == -1) {
                                        psp.write(v1 + "\n");
                                        psp.write(v2 + "\n");
                                        psp.write(v3 + "\n");

                                        psp.write(v4 + "\n");
                                        psp.write(v5 + "\n");

                                        psp.write(v6 + "\n");

                                        psp.write(v7 + "\n");

                                        psp.write(v8 + "\n");
                                        psp.write(v9 + "\n");
                                        psp.write(v10 + "\n");
                                        psp.write(v11 + "\n");

                                        psp.write(v12 + "\n");

                                    } else { // V2 formats

                                        if (labelFormatName.toUpperCase().indexOf("V2") > -1) {
                                            psp.write(v1 + "\n");
                                        } else {
                                            psp.write(v7 + "\n");
                                        }

                                        psp.write(v2 + "\n");
                                        psp.write(v3 + "\n");

                                        psp.write(v4 + "\n");
                                        psp.write(v5 + "\n");

                                        psp.write(v6 + "\n");

                                        psp.write(v13 + "\n");

                                        psp.write(v14 + "\n");
                                        psp.write(v15 + "\n");
                                        psp.write(v16 + "\n");

                                        psp.write(v17 + "\n");
                                        psp.write(v18 + "\n");
                                        psp.write(v19 + "\n");

                                        psp.write(v20 + "\n");
                                        psp.write(v21 + "\n");
                                        psp.write(v22 + "\n");
                                        psp.write(v23 + "\n");
                                    }
                                } else   {// address labels: blank lines are sent as a single space
                                    // Trimming here removes the width padding added when the
                                    // address lines were built.
                                    psp.write((("".equals(v1.trim()) ?" ":v1.trim())) + "\n");
                                    psp.write((("".equals(v2.trim()) ?" ":v2.trim())) + "\n");
                                    psp.write((("".equals(v3.trim()) ?" ":v3.trim())) + "\n");

                                    psp.write((("".equals(v4.trim()) ?" ":v4.trim())) + "\n");
                                    psp.write((("".equals(v5.trim()) ?" ":v5.trim())) + "\n");

                                    psp.write((("".equals(v6.trim()) ?" ":v6.trim())) + "\n");

                                    psp.write((("".equals(v7.trim()) ?" ":v7.trim())) + "\n");

                                    psp.write((("".equals(v8.trim()) ?" ":v8.trim())) + "\n");
                                    psp.write((("".equals(v9.trim()) ?" ":v9.trim())) + "\n");
                                    psp.write((("".equals(v10.trim()) ?" ":v10.trim())) + "\n");
                                    psp.write((("".equals(v11.trim()) ?" ":v11.trim())) + "\n");

                                    psp.write((("".equals(v12.trim()) ?" ":v12.trim())) + "\n");
                                }

                                // print a label
                                psp.write("P1\n");
                                // labelCount counts labels sent in this run plus skipped ones;
                                // batchCount counts labels sent since the last confirmed batch.
                                labelCount++;
                                batchCount++;

                                // A stop press is noticed only after the current label has been
                                // sent, so that label still prints. The exception leads into the
                                // error handling below.
                                if (!stopped.isEmpty()) {
                                    throw new Exception("Label Printing Stopped");
                                }

                                // Confirmation is sought after the first label, after every fifth
                                // label and at the last one, where labelCount equals
                                // numLablesToPrint. For example, with 12 labels and startFrom 0
                                // the checks happen at labels 1, 6, 11 and 12.
                                if (batchCount >= BATCH_SIZE || labelCount == 1 || labelCount == numLablesToPrint) {
                                    int maxloop = 0;
                                    int lastAckCount = psp.getAckCounter();
                                    WAIT_FOR_ACK:
                                    if (productLabels) {
                                        // Only product runs wait. The loop polls every 400 ms
                                        // until the acknowledgement counter reaches batchCount,
                                        // which jumps out of the labelled block. Each change in
                                        // the counter restarts the allowance. After 12 polls with
                                        // no change, about 4.8 seconds, the loop ends and the
                                        // error below is thrown.
                                        do {
                                            // check if condition changed. if yes break out
                                            if (psp.getAckCounter() >= batchCount) {
                                                break WAIT_FOR_ACK;
                                            }

                                            Thread.sleep(400);

                                            // if counter value has been changed, reset max loops
                                            if (lastAckCount != psp.getAckCounter()) {
                                                maxloop = 0;
                                                lastAckCount = psp.getAckCounter();

                                            }
                                        }

                                        while ((maxloop++) <= (10));

                                        // the printer did not acknowledge the batch in time
                                        String message = PoSCommPort.getLabelPrinterErrorMessage(psp.getReceiveString());

                                        // The reported message comes from
                                        // PoSCommPort.getLabelPrinterErrorMessage, applied to
                                        // whatever text the printer sent back.
                                        throw new Exception("There is a problem with the Label Printer.\n\n" +
                                                "Reported error: " + message
                                        );
                                    }

                                    // the batch has been confirmed as printed
                                    confirmedPrintLine = labelCount;
                                    batchCount = 0;
                                    // Resetting the counter after each batch keeps the comparison
                                    // with batchCount per batch rather than cumulative.
                                    psp.resetAckCounter();
                                    if (pb != null) {
                                        // The progress bar is passed the running total of
                                        // confirmed labels, not the size of the batch.
                                        pb.increment(confirmedPrintLine);
                                    }
                                    if (pb != null) {
                                        pb.setTitle("Labels " + (confirmedPrintLine) + "/" + (numLablesToPrint));
                                    }

                                }
                            } else { // skip labels before startFrom
                                // Skipped labels count as confirmed, so the progress and any
                                // resume line include them.
                                labelCount++;
                                confirmedPrintLine = labelCount;
                                if (pb != null) {
                                    pb.increment(confirmedPrintLine);
                                }
                                if (pb != null) {
                                    pb.setTitle("Labels " + (confirmedPrintLine) + "/" + (numLablesToPrint));
                                }
                            }
                        }
                    }

                    // The run time is stored only when the caller supplied dateTo. After a
                    // complete run the error line is always reset to -1.
                    if (dateTo != null) {
                        pm.getSystemPreferences().setValue("LastLabelPrintRun", timeAtStart.getTime() + "");
                    }
                    pm.getSystemPreferences().setValue("LastLabelPrintRunErrorLine", "-1");

                    // The recovery file is resolved against the working directory; deleting it
                    // when it is absent just returns false.
                    new File("labelPrintRecovery.tmp").delete();

                    pb.setProgress(numLablesToPrint, "Completed");
                    // Relabelling the stop button means the next press hides the bar through the
                    // listener above.
                    pb.stopButton.setText("Close");
                    pb.setTitle("Labels Complete");
                    pb.setState(0);
                } catch (Exception e) {
                    try {
                        // The resume line is the larger of confirmedPrintLine and startFrom. With
                        // startFrom 10, a failure after 15 confirmed labels saves 15, and a
                        // failure before any label is confirmed saves 10. It is saved only for
                        // product runs.
                        String errorLine = new StringBuilder()
                                .append(confirmedPrintLine > startFrom ? confirmedPrintLine : startFrom)
                                .toString();

                        if (productLabels) {
                            pm.getSystemPreferences().setValue("LastLabelPrintRunErrorLine",
                                    errorLine + "");
                        }
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    // The port is sent the reset string and JF before it is closed. Errors here
                    // are swallowed so that the original exception is still the one reported.
                    if (psp != null) {
                        try {
                            psp.write("^@\n", false, true, true);
                            psp.write("JF\n");
                            psp.close();
                        } catch (Exception e5) {
                        }
                    }
                    // The progress bar is the parent for the error report, and it is ended only
                    // after the report has been handled.
                    ExceptionManager.handleException(pb, e);
                    pb.end();
                } finally {
                    // Runs after both success and failure whenever psp is still set, and ignores
                    // any error from writing or closing.
                    if (psp != null) {
                        try {
                            psp.write("JF\n");
                            psp.close();
                            psp = null;
                        } catch (Exception e) {
                        }
                    }
                }



            }

            // Sends the printer setup sequence and the label layout, pausing 10 ms plus
            // additionalDelay between commands, and returns the label width in characters read
            // from the layout. Any exception is noted in the debug file when one is open and then
            // rethrown to run, which retries setup once.
            private int initialiseForm(boolean productLabels, String labelFormatName, int topMargin, int leftMargin, int density, PoSCommPort psp, int speed, Labels labels, float divisor) throws IOException, UnsupportedCommOperationException, PortInUseException, TooManyListenersException, PoSCommPort.AppAlreadyRunningException, InterruptedException, Exception {


                if(psp.debugFileLabels != null) {
                    psp.debugFileLabels.write("additionalDelay: "+additionalDelay+"\n");
                }

                try {



                    // The same command is sent twice with pauses. The byte and text received
                    // afterwards are only printed to standard output.
                    psp.write("FK\"GCFORM\"\n");
                    Thread.sleep(10 + additionalDelay);
                    Thread.yield();
                    psp.write("FK\"GCFORM\"\n");
                    Thread.sleep(10 + additionalDelay);
                    Thread.yield();

                    Thread.sleep(30);
                    Thread.yield();

                    System.out.println(psp.getReceivedByte() + "");
                    System.out.println(psp.getReceiveString() + "");


                    // printer setup commands
                    psp.write("US1\n", true);
                    Thread.sleep(10 + additionalDelay);
                    Thread.yield();
                    psp.write("\n");
                    Thread.sleep(10 + additionalDelay);
                    Thread.yield();

                    psp.write("N\n");
                    Thread.sleep(10 + additionalDelay);
                    Thread.yield();

                    psp.write("I7,1,044\n", false, false, true);

                    // An extra command is sent only when the default currency abbreviation is eur,
                    // in any case.
                    if (pm.getCurrency().getDefaultCurrencyAbbreviation().toLowerCase().equals("eur")) {
                        psp.write("oRE,35\n");
                    }
                    Thread.sleep(10 + additionalDelay);
                    Thread.yield();
                    // The density parameter and the Speed2 option are sent as numbers after D and
                    // S.
                    psp.write("D" + density + "\n");
                    Thread.sleep(10 + additionalDelay);
                    Thread.yield();
                    psp.write("S" + (speed) + "\n");
                    Thread.sleep(10 + additionalDelay);
                    Thread.yield();

                    /**
                     * Initialise all form elements
                     */


                    String labelLayout = null;
                    try {
                        // Labels builds the layout text from the format name, the margins, the
                        // label type and the dpi divisor. Errors are printed and rethrown so that
                        // the caller's retry can run.
                        labelLayout = labels.getLabelLayout(
                                labelFormatName,
                                topMargin, leftMargin,
                                productLabels,
                                divisor
                        );
                        psp.write(labelLayout, false, true, false, additionalDelay);
                    } catch (Exception ee) {
                        ee.printStackTrace();

                        throw ee;
                    }

                Thread.sleep(10+additionalDelay);
                Thread.yield();


                    // Acknowledgements and text received during setup are discarded, so the first
                    // batch counts only replies to labels.
                    psp.resetAckCounter();
                    psp.clearReceiveString();

                    // the label width is the two digits following "V01" in the layout
                    int labelWidth = 20;
                    if(labelLayout.indexOf("V01") > -1) {
                        // The characters at offsets four and five from the start of V01 are
                        // parsed, so a layout containing V01,32 gives 32. If V01 is absent or
                        // those characters are not a number, the width stays 20.
                        String width = labelLayout.substring(labelLayout.indexOf("V01")+4, labelLayout.indexOf("V01")+6);
                        try {
                            labelWidth = Integer.parseInt(width);
                        }
                        catch(NumberFormatException nfe) {
                            labelWidth = 20;
                        }
                    }

                return labelWidth;
                } catch(Exception ee) {
                    if(psp.debugFileLabels != null) {
                        psp.debugFileLabels.write("Error: "+ee.getMessage());
                    }
                    throw ee;
                }
            }

        });
    }
}
