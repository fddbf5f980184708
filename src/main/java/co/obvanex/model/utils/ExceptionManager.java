/*
 * Reports exceptions to the user through Swing dialogs and appends error and audit records to
 * tillerror.log and tillaudit.log in the working directory. The public handle methods all funnel
 * into one private handleException, which differs by type: message-only types skip logging, serial
 * printer errors open a retry dialog, and critical errors end the process after the user sees the
 * message. Messages reporting a lost database connection are first given a reconnect attempt
 * through the owning frame's PersistenceManager, and a successful reconnect tells the caller to
 * retry. It also offers a save-changes prompt and memory and time strings used in the logs.
 */
package co.obvanex.model.utils;

import co.obvanex.model.FrameModelInterface;
import co.obvanex.model.utils.helpers.JustifyString;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.utils.PersistenceCalendar;
import co.obvanex.ui.backoffice.BOFrame;
import co.obvanex.ui.till.PoSFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class ExceptionManager {
    /**
     * Column width that message text is left-justified to by JustifyString before it is shown in
     * any dialog here.
     */
    public static final int MESSAGE_TEXT_WIDTH = 75;

    /**
     * Switch read by the one-argument writeToAuditLog(String); while it is false, that overload
     * writes nothing.
     */
    public static final boolean WRITE_AUDIT_LOG = false;

    /**
     * Shared formatter for the short timestamp at the start of each audit line written by
     * writeToAuditLog(String, boolean).
     */
    public static
    final SimpleDateFormat SDF = new SimpleDateFormat("MMM dd HH:mm:ss");

    /**
     * Handling types passed to handleException: 0 only shows the message, 1 also logs, 2 logs,
     * shows and exits, and 3 logs and opens the serial printer dialog.
     */
    public static final int TYPE_USERMESSAGE_ONLY = 0;
    public static final int TYPE_NONCRITICAL = 1;
    public static final int TYPE_CRITICAL = 2;
    public static final int TYPE_SERIAL_PRINTER = 3;

    public static void handleException(Component parentComponent, Exception e) {
        handleException(parentComponent, e, TYPE_NONCRITICAL);
    }

    public static void handleCriticalException(Component parentComponent, Exception e) {
        handleException(parentComponent, e, TYPE_CRITICAL);
    }

    public static void handleMessageOnlyException(Component parentComponent, Exception e) {
        handleException(parentComponent, e, TYPE_USERMESSAGE_ONLY);
    }

    /**
     * Only this entry point passes its retry result through, so callers can repeat the print when
     * the user asks.
     */
    public static boolean handleSerialPrinterException(Component parentComponent, Exception e) {
        return handleException(parentComponent, e, TYPE_SERIAL_PRINTER);
    }

    /**
     * Returns whether the caller should retry: true after the database connection has been re-established, or when the user
     * chose to retry after a serial printer error. Otherwise false.
     */
    private static boolean handleException(Component parentComponent, Exception e, int type) {
        boolean retry = false;
        // With no parent component nothing happens at all: no log, no dialog and no exit, even for
        // a critical error.
        if (parentComponent == null) {
            return retry;
        }

        String message = e.getMessage();
        // Two driver message fragments are treated as a dropped database connection; the check is
        // a substring search, so a null message skips it.
        if ((message != null) && ((message.indexOf("Error reading data from the connection") > -1) || (message
                .indexOf("Local transaction active: can't begin another") > -1))) {
            // The parent is cast to JComponent to find its window; a dialog's owner is used
            // instead so the frame holding the PersistenceManager is reached.
            Container c = ((JComponent) parentComponent).getTopLevelAncestor();
            if (c instanceof JDialog) {
                c = ((JDialog) c).getOwner();
            }

            PersistenceManager pm = null;
            if (c instanceof BOFrame) {
                pm = ((BOFrame) c).getPersistenceManager();
            } else if (c instanceof PoSFrame) {
                pm = ((PoSFrame) c).getPersistenceManager();
            }

            // Only back office and till frames supply a PersistenceManager, so errors raised under
            // any other window go straight to normal handling.
            if (pm != null) {
                try {
                    writeToErrorLog(
                            "Lost connection with the database, possibly caused by the master computer being restarted." + " Recommend you "
                                    + "close and re-open this software.");
                    showMessage(parentComponent, new Exception(
                            "Lost connection with the database, possibly caused by the master computer being restarted. " + "Recommend you"
                                    + " close and re-open this software."),
                            "Lost connection with the database, possibly caused by the master computer being restarted. Recommend you close "
                                    + "and re-open this software.");
                    // Reconnects and installs the new connection; on success the method returns
                    // true at once, skipping logging and, for TYPE_CRITICAL, the exit.
                    pm.setConnection(pm.connectToDatabase());

                    retry = true;
                    return retry;
                } catch (Exception e1) {
                    // A failed reconnect is only printed; control falls through so the original
                    // exception is still logged and shown.
                    e1.printStackTrace();
                }
            }
        }

        if (type != TYPE_USERMESSAGE_ONLY) {
            System.err.println(e.getMessage());
            e.printStackTrace(System.err);
            writeToErrorLog(e);

        }
        ;

        // An empty or missing message is replaced by the exception's class, for example "class
        // java.io.IOException", so the dialog is never blank.
        if (message == null || (message + "").equalsIgnoreCase("")) {
            message = e.getClass() + "";
        }

        if (type == TYPE_SERIAL_PRINTER) {
            // The top-level ancestor is assumed to be a Frame, and later a FrameModelInterface,
            // because the printer dialog needs a frame owner and the system options.
            Frame frame = (Frame) ((JComponent) parentComponent).getTopLevelAncestor();

            DialogSerialPrinterError dspe = new DialogSerialPrinterError(frame, "Serial Printer Error", true,
                    new JustifyString().left(MESSAGE_TEXT_WIDTH, message));

            if (dspe.isCutterDisabled()) {
                // the user has indicated that the paper cutter is not installed so disable it
                ((FrameModelInterface) frame).getPersistenceManager().getSystemOption()
                        .setValueForPath("[ConfigurationOptions, Printer, UseCutter]", "no");
            }

            // The modal dialog has closed by this point, so its retry choice becomes this method's
            // result.
            retry = dspe.isRetry();


        } else {
            showMessage(parentComponent, e, message);
        }

        // The exit comes after the modal message dialog, so the user reads the error before the
        // process ends with status 1.
        if (type == TYPE_CRITICAL) {
            System.exit(1);
        }

        return retry;
    }

    /**
     * The dialog shows the justified message argument, not e.getMessage(), so callers can pass
     * replacement text such as the class name.
     */
    private static void showMessage(Component parentComponent, Exception e, String message) {
        JOptionPane op = new JOptionPane(e.getMessage());
        JOptionPane.showMessageDialog(parentComponent, new JustifyString().left(MESSAGE_TEXT_WIDTH, message), PoSFrame.APPLICATION_NAME,
                JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Appends an Exception record (time, message and stack trace) to the error log file.
     */
    public static void writeToErrorLog(Exception e) {
        // Record layout: timestamp line, message line, "class: localized message" line, one "   at
        // Class.method(File:line)" line per stack frame, then a line holding one space as a
        // separator.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        String newLine = "\n";

        FileOutputStream out = null;
        try {
            // Opened in append mode, so each call adds a record and the file keeps growing.
            out = new FileOutputStream("tillerror.log", //filename
                    true); // append
            out.write((sdf.format(PersistenceManager.getTime()) + newLine + e
                    .getMessage() + newLine).getBytes());
            StackTraceElement[] stackTraceElements = e.getStackTrace();
            out.write((e.getClass() + ": " + e
                    .getLocalizedMessage() + newLine)
                    .getBytes());

            for (int i = 0; i < stackTraceElements.length; i++) {
                StackTraceElement ste = stackTraceElements[i];
                out.write(("   at " + ste.getClassName() + "." + ste
                        .getMethodName() + "(" + ste
                        .getFileName() + ":" + ste
                        .getLineNumber() + ")" + newLine).getBytes());
            }
            out.write((" " + newLine).getBytes());
            out.flush();
        } catch (IOException ioe) {
            // logging failed, so at least print the original exception
            e.printStackTrace();
        } finally
        // Just in case
        {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ioe2) {
                // Ignore.
            }
        }
    }

    /**
     * Appends a text entry to the error log file.
     */
    public static void writeToErrorLog(String text) {
        // Writes the text and the same single-space separator line used by exception records, with
        // no timestamp.
        String newLine = "\n";

        FileOutputStream out = null;
        try {
            out = new FileOutputStream("tillerror.log", //filename
                    true); // append

            out.write((text + newLine).getBytes());
            out.write((" " + newLine).getBytes());
            out.flush();
            out.close();
        } catch (IOException ioe) {
            // Ignore.
        } finally
        // Just in case
        {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ioe2) {
                ioe2.printStackTrace();
            }
        }
    }

    public static void writeToAuditLog(String text) {
        ExceptionManager.writeToAuditLog(text, WRITE_AUDIT_LOG);
    }

    public static void writeToAuditLog(Exception e) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        String newLine = "\n";

        FileOutputStream out = null;
        try {
            // Same record layout as the exception error log, but written to the audit file and
            // with IO failures silently dropped.
            out = new FileOutputStream("tillaudit.log", //filename
                    true); // append
            out.write((sdf.format(PersistenceManager.getTime()) + newLine + e
                    .getMessage() + newLine).getBytes());
            StackTraceElement[] stackTraceElements = e.getStackTrace();
            out.write((e.getClass() + ": " + e
                    .getLocalizedMessage() + newLine)
                    .getBytes());

            for (int i = 0; i < stackTraceElements.length; i++) {
                StackTraceElement ste = stackTraceElements[i];
                out.write(("   at " + ste.getClassName() + "." + ste
                        .getMethodName() + "(" + ste
                        .getFileName() + ":" + ste
                        .getLineNumber() + ")" + newLine).getBytes());
            }
            out.write((" " + newLine).getBytes());
            out.flush();
        } catch (IOException ioe) {
            // Ignore.
        } finally
        // Just in case
        {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ioe2) {
                // Ignore.
            }
        }
    }

    /**
     * Appends a text entry, prefixed with the time and memory usage, to the audit log file. Nothing is written unless alwaysWrite
     * is true.
     */
    public static void writeToAuditLog(String text, boolean alwaysWrite) {
        // Returns before touching the file unless alwaysWrite is true, so callers can force an
        // entry even while WRITE_AUDIT_LOG is off.
        if (!alwaysWrite) {
            return;
        }

        String newLine = "\n";

        FileOutputStream out = null;
        try {
            out = new FileOutputStream("tillaudit.log", true); // filename, append
            // Line prefix looks like "Mar 05 14:02:11 (120mb/256mb) " followed by the text.
            out.write((SDF.format(new PersistenceCalendar().getTime()) + " " + getMemoryString() + " ")
                    .getBytes());
            out.write((text + newLine).getBytes());
            out.flush();

            // The same text is echoed to standard output only after the file write succeeds.
            System.out.println(text);
        } catch (IOException ioe) {
            // Ignore.
        } finally
        // Just in case
        {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ioe2) {
                ioe2.printStackTrace();
            }
        }
    }

    /**
     * Asks the user whether to save changes to the listed items and returns the chosen JOptionPane option.
     */
    public static synchronized int askSaveChanges(JComponent comp, String changeList, int confirmDialogOptionType) {
        return ExceptionManager.askSaveChanges(comp, changeList, confirmDialogOptionType, false);
    }

    /**
     * Synchronized on the class, so only one thread at a time can be inside either askSaveChanges
     * overload.
     */
    public static synchronized int askSaveChanges(JComponent comp, String changeList, int confirmDialogOptionType,
            boolean isMultichannelChanged) {
        if (comp == null && !isMultichannelChanged) {
            throw new NullPointerException("askSaveChanges() - component is null");
        }

        try {
            // bringFrameToTop() only helps the dialog show up on top, so any error here is ignored.
            if (comp.getTopLevelAncestor() instanceof FrameModelInterface) {
                ((FrameModelInterface) comp.getTopLevelAncestor()).bringFrameToTop(comp);
            }
        } catch (Exception e) {
            // ignore
        }

        String question = "Do you want to save changes to " + changeList;

        // Returns the JOptionPane result, for example YES_OPTION, NO_OPTION or CANCEL_OPTION when
        // the option type includes cancel.
        return JOptionPane.showConfirmDialog(comp, question + "?", "Unsaved Changes", confirmDialogOptionType, JOptionPane.WARNING_MESSAGE);
    }

    public static String getMemoryString() {
        Runtime runtime = Runtime.getRuntime();
        // Whole megabytes by integer division, so 1,572,864 free bytes gives 1 and used memory may
        // be off by one.
        int freeMemory = (int) ((runtime.freeMemory() / 1024) / 1024);
        int totalMemory = (int) ((runtime.totalMemory() / 1024) / 1024);
        int usedMemory = totalMemory - freeMemory;
        return "(" + usedMemory + "mb/" + totalMemory + "mb)";
    }

    public static String getTimeString() {
        // Same timestamp format as the error log records, taken from PersistenceManager's clock
        // rather than the system clock.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        return sdf.format(PersistenceManager.getTime());
    }
}
