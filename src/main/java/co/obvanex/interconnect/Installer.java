/*
 * Runs a Swing setup wizard that either installs the platform into a folder under C:\ or, in
 * rebuild mode, only re-synchronises its data. The constructor builds InstallDialog steps into the
 * shared diag array, plus one success and one failure dialog, and then a wizard loop shows each
 * step and reads its return status to move forward, go back, quit or fail. The install step copies
 * bundled folders, runs a batch file and calls rebuildData. rebuildData downloads keyed files over
 * HTTP into the Live folder, renames the old database, runs a SiteConnect sync and applies
 * downloaded SQL scripts. The static INSTALL_LOCATION feeds nearly every path, so it must be
 * settled before the panels are built.
 */
package co.obvanex.interconnect;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Security;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.utils.helpers.FileHelper;
import co.obvanex.persistence.PersistenceManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class Installer {

    /**
     * Folder name under C:\ from which install, Live, Training and download paths are built. It is
     * static so the static download helpers see the same value, and not final so the rebuild-mode
     * constructor can switch it to one of two other folder names before any panel text embeds it.
     */
    public static String INSTALL_LOCATION = "IR Connect";
    /**
     * File name in the Live folder that rebuildData deletes before it starts SiteConnect.
     */
    public static final String IC_SHUTDOWN_INDICATOR = "icshutdown.yes";

    /**
     * Wizard steps in display order. Install mode fills slots 0, 1, 3 and 4 and leaves slot 2
     * null, which startWizard skips. Rebuild mode fills only slots 0 and 1, and
     * startWizardRebuildData reads only those two.
     */
    InstallDialog[] diag = new InstallDialog[5];
    /**
     * End dialogs shared by both wizard loops; whichever mode's builder ran last owns them, so
     * each mode shows its own wording.
     */
    InstallDialog diagFailed = null;
    InstallDialog diagSuccess = null;

    /**
     * Required and optional component check boxes, created only when buildPanel3 runs; the array
     * sizes fix how many spacer rows that panel adds.
     */
    JCheckBox[] cbr = new JCheckBox[3];
    JCheckBox[] cbo = new JCheckBox[4];
    /**
     * Triplets of check box, installer path and a required flag, appended in the same order the
     * boxes are created.
     */
    ArrayList runnerList = new ArrayList();

    /**
     * One key phrase field shared by the ready step, which validates it, and the install or sync
     * step, which reads it again as the URL path segment for every keyed download.
     */
    JTextField keyPhrase = new JTextField(20);

    boolean rebuildDataOnly = false;

    /**
     * Chooses the mode, builds every dialog that mode's loop will dereference, then runs the loop
     * from inside the constructor, so construction ends only when the wizard has finished.
     */
    public Installer(boolean rebuildDataOnly) {
        this.rebuildDataOnly = rebuildDataOnly;
        // In rebuild mode the folder is picked by probing for an existing Live subfolder: if C:\IR
        // Connect\Live is missing and only C:\Giftware Connect\Live exists, INSTALL_LOCATION
        // becomes "Giftware Connect"; if neither exists it becomes "Giftware Connect IR" without
        // that folder being checked.
        if (rebuildDataOnly) {
            String INSTALL_LOCATION2 = "Giftware Connect";
            String INSTALL_LOCATION3 = "Giftware Connect IR";
            File installLoc1 = new File("C:\\" + INSTALL_LOCATION + "\\Live");
            File installLoc2 = new File("C:\\" + INSTALL_LOCATION2 + "\\Live");
            File installLoc3 = new File("C:\\" + INSTALL_LOCATION3 + "\\Live");
            if (!installLoc1.exists()) {
                if (!installLoc2.exists()) {
                    INSTALL_LOCATION = INSTALL_LOCATION3;
                } else {
                    INSTALL_LOCATION = INSTALL_LOCATION2;
                }
            }
            // All four builders must run before startWizardRebuildData, because the loop uses
            // diag[0], diag[1], diagFailed and diagSuccess without null checks.
            buildPanelRebuildData1();
            buildPanelRebuildData2();
            buildPanelRebuildDataFailed();
            buildPanelRebuildDataSuccess();
            startWizardRebuildData();
        } else {
            // Install mode builds steps for slots 0, 1, 3 and 4 plus the two end dialogs; the
            // ready panel reads INSTALL_LOCATION while being built.
            buildPanel1();
            buildPanel2();
            buildPanel4();
            buildPanel5();
            buildPanelFailed();
            buildPanelSuccess();
            startWizard();
        }
    }

    /**
     * Builds the welcome step in slot 0. Next sets status 0, which the wizard loop treats as
     * "advance", and hides the dialog to end the step.
     */
    private void buildPanel1() {
        int step = 1;
        JPanel welcomePanel = new JPanel(new BorderLayout());
        JTextArea tp = new JTextArea();
        tp.setEditable(false);
        tp.setText("Welcome to the Intelligent Retail setup program. This program will install Intelligent Retail Platform on your computer.\n\n" +
                "It is strongly recommended that you exit all Windows applications before running this setup program. " +
                "Click Cancel to quit setup and close any programs you have running. Click next to continue with the Setup program. \n\n\n" +
                "WARNING This program is protected by copyright law and " +
                "international treaties.\n\n" +
                "Unauthorised reproduction or distribution of this program, or any portion of it, may result in severe civil " +
                "and criminal penalties, and will be prosecuted to the maximum extent possible under law.");
        tp.setWrapStyleWord(true);
        tp.setLineWrap(true);
        // Borrowing a JLabel's font and turning off opacity makes the read-only text area look
        // like plain dialog text rather than an input box.
        tp.setFont(new JLabel().getFont());
        tp.setOpaque(false);
        tp.setFocusable(false);

        welcomePanel.add(tp, BorderLayout.CENTER);
        welcomePanel.setBorder(new EmptyBorder(20, 20, 20, 20));

        diag[0] = new InstallDialog("Intelligent Retail Platform Setup",
                "Welcome to the Installation Wizard",
                "      This wizard will guide you through the entire installation.",
                welcomePanel, false);
        diag[0].setNextAction(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                diag[0].setReturnStatus(0);
                diag[0].setVisible(false);
            }
        });
        // Back is hidden because slot 0 is the first step; the loop would only clamp a back
        // request at 0 anyway.
        diag[0].backButton.setVisible(false);
    }

    /**
     * Builds the license step in slot 1 from license.txt in the working directory. If reading
     * fails, the stack trace is printed and the step is still shown with an empty text area.
     */
    private void buildPanel2() {
        int step = 2;
        JPanel licensePanel = new JPanel(new BorderLayout());
        JTextArea licenseText = new JTextArea();
        licenseText.setEditable(false);
        licenseText.setWrapStyleWord(true);
        licenseText.setLineWrap(true);
        licenseText.setFont(new JLabel().getFont());
        // Unlike the other steps, this area is opaque white inside a scroll pane, so long license
        // text can be scrolled and reads as a document.
        licenseText.setOpaque(true);
        licenseText.setBackground(Color.WHITE);

        JScrollPane licenseScroll = new JScrollPane(licenseText);
        licensePanel.add(licenseScroll, BorderLayout.CENTER);
        licensePanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        try {
            licenseText.setText(FileHelper.readFileToString(new File("license.txt")));
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        diag[1] = new InstallDialog("Intelligent Retail Platform",
                "License Agreement",
                "      Please read the following license agreement carefully.",
                licensePanel, true);
        diag[1].setNextAction(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                diag[1].setReturnStatus(0);
                diag[1].setVisible(false);
            }
        });
    }

    /**
     * Builds a component-choice step in slot 2 and fills runnerList with one Triplet per box.
     * Required boxes are all pre-ticked. Each optional box is enabled only when its installer file
     * exists under utils relative to the working directory.
     */
    private void buildPanel3() {
        int step = 3;
        JPanel installPanel = new JPanel(new BorderLayout());
        JPanel optionsPanel1 = new JPanel(new GridLayout(0, 1, 0, 3));
        JPanel optionsPanel2 = new JPanel(new GridLayout(0, 1, 0, 3));

        JTextArea tp = new JTextArea();
        tp.setEditable(false);
        tp.setText("Choose the components to install.\n");
        tp.setWrapStyleWord(true);
        tp.setLineWrap(true);
        tp.setFont(new JLabel().getFont());
        tp.setOpaque(false);
        tp.setFocusable(false);

        JLabel lbl1 = new JLabel("REQUIRED");
        lbl1.setOpaque(false);

        lbl1.setFont(new Font(lbl1.getFont().getName(), Font.BOLD, 12));
        lbl1.setForeground(Color.RED);

        cbr[0] = new JCheckBox("Database Engine Service");
        cbr[1] = new JCheckBox("Supporting Drivers");
        cbr[2] = new JCheckBox("Intelligent Retail Platform");

        // The third Triplet value is true for the three required components and false for the four
        // optional ones.
        runnerList.add(new Triplet(cbr[0], "utils\\Firebird-1.5.3.4870-0-Win32.exe", new Boolean(true)));
        runnerList.add(new Triplet(cbr[1], "utils\\WIBU\\wibudriver.exe", new Boolean(true)));
        runnerList.add(new Triplet(cbr[2], "GC!", new Boolean(true)));

        for (int i = 0; i < cbr.length; i++) {
            cbr[i].setSelected(true);
        }
        for (int i = 0; i < cbr.length; i++) {
            cbr[i].setBorder(new EmptyBorder(0, 0, 5, 0));
        }

        JLabel lbl2 = new JLabel("OPTIONAL");
        lbl2.setOpaque(false);
        lbl2.setFont(new Font(lbl1.getFont().getName(), Font.BOLD, 12));
        lbl2.setForeground(Color.BLUE);

        cbo[0] = new JCheckBox("ELO Touch Screen Drivers");
        cbo[1] = new JCheckBox("Adobe Acrobat Reader");
        cbo[2] = new JCheckBox("Win Zip");
        cbo[3] = new JCheckBox("High Impact Email Pro");

        runnerList.add(new Triplet(cbo[0], "utils\\sw500849.exe", new Boolean(false)));
        runnerList.add(new Triplet(cbo[1], "utils\\AdbeRdr70_enu_full.exe", new Boolean(false)));
        runnerList.add(new Triplet(cbo[2], "utils\\winzip81.exe", new Boolean(false)));

        runnerList.add(new Triplet(cbo[3], "utils\\HIE3_Pro.exe", new Boolean(false)));

        // An optional component whose installer file is absent is shown greyed out and cannot be
        // ticked.
        cbo[0].setEnabled(new File("utils\\sw500849.exe").exists());
        cbo[1].setEnabled(new File("utils\\AdbeRdr70_enu_full.exe").exists());
        cbo[2].setEnabled(new File("utils\\winzip81.exe").exists());
        cbo[3].setEnabled(new File("utils\\HIE3_Pro.exe").exists());

        // Only the first two optional boxes are cleared explicitly; the other two start unticked
        // because JCheckBox(String) creates an unselected box.
        cbo[0].setSelected(false);
        cbo[1].setSelected(false);

        for (int i = 0; i < cbo.length; i++) {
            cbo[i].setBorder(new EmptyBorder(0, 0, 5, 0));
        }

        optionsPanel1.add(lbl1);
        for (int i = 0; i < cbr.length; i++) {
            optionsPanel1.add(cbr[i]);
        }

        optionsPanel2.add(lbl2);
        for (int i = 0; i < cbo.length; i++) {
            optionsPanel2.add(cbo[i]);
        }

        JPanel optionsPanel3 = new JPanel(new BorderLayout());
        optionsPanel3.add(optionsPanel1, BorderLayout.WEST);
        optionsPanel3.add(optionsPanel2, BorderLayout.CENTER);

        // The left inset separates the optional column from the required column placed WEST of it.
        optionsPanel2.setBorder(new EmptyBorder(0, 55, 0, 0));

        JScrollPane scrollPane = new JScrollPane(optionsPanel3);

        optionsPanel1.setAlignmentY(1.0F);
        optionsPanel3.setAlignmentY(1.0F);
        optionsPanel2.setAlignmentY(1.0F);

        installPanel.add(tp, BorderLayout.NORTH);
        installPanel.add(optionsPanel3, BorderLayout.CENTER);
        installPanel.setBorder(new EmptyBorder(20, 20, 20, 20));

        diag[2] = new InstallDialog("Intelligent Retail Platform",
                "Installation Options",
                "Choose the components you wish to install by ticking the box to the left of the item.",
                installPanel, false);
        diag[2].setNextAction(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                diag[2].setReturnStatus(0);
                diag[2].setVisible(false);
            }
        });

        // Both columns are padded to the same height. The required grid gets its label, 3 boxes
        // and 7 - 3 = 4 spacers, making 8 rows. The optional grid gets its label, 4 boxes and 7 -
        // 4 = 3 spacers, also 8 rows, so equal-height rows line up across the two GridLayouts.
        for (int i = 0; i < 7 - cbr.length; i++) {
            optionsPanel1.add(new JLabel(" "));
        }

        for (int i = 0; i < 7 - cbo.length; i++) {
            optionsPanel2.add(new JLabel(" "));
        }

    }

    /**
     * Builds the ready step in slot 3. The destination folder is concatenated into the text when
     * the panel is built, so a later change to INSTALL_LOCATION would not show here.
     */
    private void buildPanel4() {
        int step = 4;
        JPanel installPanel = new JPanel(new BorderLayout());

        JTextArea tp = new JTextArea();
        tp.setEditable(false);
        tp.setText("You are now ready to install the Intelligent Retail Platform.\n\n" +
                "Press the Next button to begin the installation, the Back button" +
                " to review the previous steps.\n\n\n\n" +
                "Setup Information:\n\n      Destination Folder: C:\\" + INSTALL_LOCATION + "\n\n      Disk Space Required: 90 mb");
        tp.setWrapStyleWord(true);
        tp.setLineWrap(true);
        tp.setFont(new JLabel().getFont());
        tp.setOpaque(false);
        tp.setFocusable(false);

        installPanel.add(tp, BorderLayout.CENTER);
        // The key phrase row is added only when no disc marker file exists, because only then do
        // the later steps download anything.
        if (!isOnDisc()) {
            JLabel lab1 = new JLabel("Enter your installation key phrase");
            JPanel pan = new JPanel(new FlowLayout(FlowLayout.LEFT));
            pan.add(lab1);
            pan.add(keyPhrase);
            installPanel.add(pan, BorderLayout.SOUTH);
        }

        installPanel.setBorder(new EmptyBorder(20, 20, 20, 20));

        diag[3] = new InstallDialog("Intelligent Retail Platform Setup",
                "Ready to Install",
                "The installation Wizard is ready to install your new software.",
                installPanel, false);
        diag[3].setNextAction(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // isOnDisc is evaluated again at click time. With a disc marker the step always
                // advances; otherwise it advances only if configuration.tex can be opened at the
                // keyed URL.
                if (isOnDisc()) {
                    diag[3].setReturnStatus(0);
                    diag[3].setVisible(false);
                } else {
                    if (Installer.canReadKeyedURL(keyPhrase.getText(), "configuration.tex")) {
                        diag[3].setReturnStatus(0);
                        diag[3].setVisible(false);
                    } else {
                        // On an invalid key the status is left unchanged and the dialog stays
                        // visible, so the user remains on this step with focus back in the field.
                        javax.swing.JOptionPane.showMessageDialog(diag[3], "Invalid key phrase. Please try again.");
                        keyPhrase.requestFocus();
                    }
                }
            }
        });
    }

    /**
     * Builds the install-progress step in slot 4 as an anonymous InstallDialog whose perform does
     * the real work. startWizard calls perform right after showing the dialog, and perform always
     * hides it and returns true.
     */
    private void buildPanel5() {
        int step = 5;
        JPanel installPanel = new JPanel(new BorderLayout());

        final JTextArea tp = new JTextArea();
        tp.setEditable(false);
        tp.setText("Installing the Intelligent Retail Platform...\n");
        tp.setWrapStyleWord(true);
        tp.setLineWrap(true);
        tp.setFont(new JLabel().getFont());
        tp.setOpaque(false);
        tp.setFocusable(false);

        installPanel.add(tp, BorderLayout.CENTER);
        installPanel.setBorder(new EmptyBorder(20, 20, 20, 20));

        diag[4] = new InstallDialog("Intelligent Retail Platform Setup",
                "Setup Status",
                "The Setup program is now installing the Intelligent Retail Platform to your computer.",
                installPanel, false) {
            // Order: copy files, run reconnect.bat and wait for cmd, download and synchronise data
            // when not on disc, then copy the Live database over the Training one. Any exception
            // is written to the error log and shown, and sets status -3, so the loop shows
            // diagFailed. desc is never updated, so its message always reads "[Unknown]".
            public boolean perform() {
                String desc = "[Unknown]";
                diag[4].setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                Process process = null;
                try {
                    // The OS label passed to reconnect.bat is "XP" unless Security reports the
                    // Vista platform, in which case it is "VISTA"; "0" is passed as the second
                    // argument.
                    String osName = "XP";
                    if (Security.isOnVistaPlatform()) {
                        osName = "VISTA";
                    }
                    boolean success = installIRConnect(diag[4], tp);
                    if (success) {
                        // start /D sets the batch file's working folder; this folder is written
                        // out literally rather than built from INSTALL_LOCATION. Because start is
                        // used without /WAIT, waitFor only waits for cmd to launch the batch file,
                        // not for the batch file to finish.
                        process = Runtime.getRuntime().exec(new String[]{"cmd", "/C",
                                    "start", "/D", "\"C:\\IR Connect\\Utils\"", "reconnect.bat", osName, "0"});
                        try {
                            process.waitFor();
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                        }
                        // With a disc marker present, nothing is downloaded and the database
                        // copied from the bundled files is used as is.
                        if (!isOnDisc()) {
                            rebuildData(tp, keyPhrase.getText(), true);
                        }
                        tp.setText(tp.getText() + "\nCopying Database");
                        try {
                            // The Training database is replaced by a copy of the Live one: any old
                            // file is deleted, an empty file is created, and then the contents are
                            // copied. Any failure is rethrown with a training-specific prefix.
                            File sourceFile = new File("C:\\" + INSTALL_LOCATION + "\\Live\\IR.FDB");
                            File destFile = new File("C:\\" + INSTALL_LOCATION + "\\Training\\IR.FDB");
                            if (destFile.exists()) {
                                destFile.delete();
                            }
                            destFile.createNewFile();
                            FileHelper.fileCopy(sourceFile, destFile);
                        } catch (Exception e) {
                            throw new Exception("An error occurred copying the database to the training folder.\n\n" + e.getMessage());
                        }
                    }
                    if (!success) {
                        throw new Exception("An error occurred installing " + desc + ", please contact the support team");
                    }
                    diag[4].setReturnStatus(0);
                } catch (Exception e) {
                    ExceptionManager.writeToErrorLog(e);
                    // Status -3 is what routes the loop to diagFailed; the message dialog is shown
                    // first so the user sees the cause.
                    diag[4].setReturnStatus(-3);
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(diag[4], "An error occured installing the Intelligent Retail Platform.\n\n" + e.getMessage());
                    return true;
                } finally {
                    // Runs on success and failure alike, so the wait cursor is always cleared and
                    // the dialog always hidden before the loop reads the status.
                    diag[4].setCursor(null);
                    diag[4].setVisible(false);
                }
                return true;
            }
        };
        // All three buttons are disabled so the user cannot leave the step while perform runs;
        // only perform sets the final status.
        diag[4].nextButton.setEnabled(false);
        diag[4].backButton.setEnabled(false);
        diag[4].cancelButton.setEnabled(false);
        // Non-modal so showing the dialog does not wait for a button press, letting the loop go
        // straight on to perform.
        diag[4].setModal(false);
        // The -9 preset is not one of the -1, -2 or -3 codes, so if perform returned without
        // changing it the loop would still advance.
        diag[4].setReturnStatus(-9);
    }

    /**
     * Rebuild-mode counterpart of the ready step, placed in slot 0 with synchronisation wording.
     * It validates the key phrase the same way against configuration.tex and shows the field only
     * when no disc marker exists.
     */
    private void buildPanelRebuildData1() {
        int step = 1;
        JPanel installPanel = new JPanel(new BorderLayout());

        JTextArea tp = new JTextArea();
        tp.setEditable(false);
        tp.setText("You are now ready to synchronise the Intelligent Retail Platform.\n\n" +
                "Press the Next button to begin the synchronisation process." +
                "\n\n\n\n" +
                "Setup Information:\n\n      Destination Folder: C:\\" + INSTALL_LOCATION + "\n\n      Disk Space Required: 90 mb");
        tp.setWrapStyleWord(true);
        tp.setLineWrap(true);
        tp.setFont(new JLabel().getFont());
        tp.setOpaque(false);
        tp.setFocusable(false);

        installPanel.add(tp, BorderLayout.CENTER);
        if (!isOnDisc()) {
            JLabel lab1 = new JLabel("Enter your synchronisation key phrase");
            JPanel pan = new JPanel(new FlowLayout(FlowLayout.LEFT));
            pan.add(lab1);
            pan.add(keyPhrase);
            installPanel.add(pan, BorderLayout.SOUTH);
        }

        installPanel.setBorder(new EmptyBorder(20, 20, 20, 20));

        diag[0] = new InstallDialog("Intelligent Retail Platform Synchronisation",
                "Ready to Synchronise",
                "The Wizard is ready to synchronise the Intelligent Retail Platform.",
                installPanel, false);
        diag[0].setNextAction(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Same check as the install ready step: a disc marker skips validation; otherwise
                // configuration.tex must be readable at the keyed URL before the step closes.
                if (isOnDisc()) {
                    diag[0].setReturnStatus(0);
                    diag[0].setVisible(false);
                } else {
                    if (Installer.canReadKeyedURL(keyPhrase.getText(), "configuration.tex")) {
                        diag[0].setReturnStatus(0);
                        diag[0].setVisible(false);
                    } else {
                        javax.swing.JOptionPane.showMessageDialog(diag[0], "Invalid key phrase. Please try again.");
                        keyPhrase.requestFocus();
                    }
                }
            }
        });
    }

    /**
     * Rebuild-mode progress step in slot 1. perform calls rebuildData with fromInstall false, so
     * configuration.tex is not downloaded again and must already be in the Live folder. Errors are
     * shown and set status -3 but, unlike the install step, are not passed to ExceptionManager.
     */
    private void buildPanelRebuildData2() {
        int step = 2;
        JPanel installPanel = new JPanel(new BorderLayout());

        final JTextArea tp = new JTextArea();
        tp.setEditable(false);
        tp.setText("Synchronising the Intelligent Retail Platform...\n");
        tp.setWrapStyleWord(true);
        tp.setLineWrap(true);
        tp.setFont(new JLabel().getFont());
        tp.setOpaque(false);
        tp.setFocusable(false);

        installPanel.add(tp, BorderLayout.CENTER);
        installPanel.setBorder(new EmptyBorder(20, 20, 20, 20));

        diag[1] = new InstallDialog("Intelligent Retail Platform Synchronisation",
                "Synchronisation Status",
                "The Setup program is now synchronising the Intelligent Retail Platform.",
                installPanel, false) {
            public boolean perform() {
                String desc = "[Unknown]";
                diag[1].setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                try {
                    // Runs on the same thread as the wizard loop, so control returns to the loop
                    // only when synchronisation ends or throws.
                    rebuildData(tp, keyPhrase.getText(), false);
                    diag[1].setReturnStatus(0);
                } catch (Exception e) {
                    diag[1].setReturnStatus(-3);
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(diag[1], "An error occured installing the Intelligent Retail Platform.\n\n" + e.getMessage());
                    return true;
                } finally {
                    diag[1].setCursor(null);
                    diag[1].setVisible(false);
                }
                return true;
            }
        };
        diag[1].nextButton.setEnabled(false);
        diag[1].backButton.setEnabled(false);
        diag[1].cancelButton.setEnabled(false);
        diag[1].setModal(false);
        diag[1].setReturnStatus(-9);
    }

    /**
     * Sync success dialog with a single Finish button; Back and Cancel are hidden so the only exit
     * is status 0.
     */
    private void buildPanelRebuildDataSuccess() {
        JPanel installPanel = new JPanel(new BorderLayout());

        JTextArea tp = new JTextArea();
        tp.setEditable(false);
        tp.setText("The Intelligent Retail Platform has been synchronised.\nPress the Finish button to exit the Setup program.");
        tp.setWrapStyleWord(true);
        tp.setLineWrap(true);
        tp.setFont(new JLabel().getFont());
        tp.setOpaque(false);
        tp.setFocusable(false);

        installPanel.add(tp, BorderLayout.CENTER);
        installPanel.setBorder(new EmptyBorder(20, 20, 20, 20));

        diagSuccess = new InstallDialog("Intelligent Retail Platform Synchronisation",
                "Synchronisation Complete - Success!",
                "The Wizard has successfully synchronised the Intelligent Retail Platform on your computer.",
                installPanel, false);
        diagSuccess.setNextAction(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                diagSuccess.setReturnStatus(0);
                diagSuccess.setVisible(false);
            }
        });
        diagSuccess.nextButton.setText("Finish");
        diagSuccess.backButton.setVisible(false);
        diagSuccess.cancelButton.setVisible(false);
    }

    /**
     * Install success dialog, identical in mechanics to the sync one: a Finish-only button sets
     * status 0 and hides it.
     */
    private void buildPanelSuccess() {
        JPanel installPanel = new JPanel(new BorderLayout());

        JTextArea tp = new JTextArea();
        tp.setEditable(false);
        tp.setText("The Intelligent Retail Platform has been successfully installed.\nPress the Finish button to exit the Setup program.");
        tp.setWrapStyleWord(true);
        tp.setLineWrap(true);
        tp.setFont(new JLabel().getFont());
        tp.setOpaque(false);
        tp.setFocusable(false);

        installPanel.add(tp, BorderLayout.CENTER);
        installPanel.setBorder(new EmptyBorder(20, 20, 20, 20));

        diagSuccess = new InstallDialog("Intelligent Retail Platform Setup",
                "Installation Complete - Success!",
                "The installation Wizard has successfully installed the Intelligent Retail Platform to your computer.",
                installPanel, false);
        diagSuccess.setNextAction(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                diagSuccess.setReturnStatus(0);
                diagSuccess.setVisible(false);
            }
        });
        diagSuccess.nextButton.setText("Finish");
        diagSuccess.backButton.setVisible(false);
        diagSuccess.cancelButton.setVisible(false);
    }

    /**
     * Sync failure dialog shown by startWizardRebuildData on status -3; it offers only Finish.
     */
    private void buildPanelRebuildDataFailed() {
        JPanel installPanel = new JPanel(new BorderLayout());

        JTextArea tp = new JTextArea();
        tp.setEditable(false);
        tp.setText("The Intelligent Retail Platform synchronisation did not complete.");
        tp.setWrapStyleWord(true);
        tp.setLineWrap(true);
        tp.setFont(new JLabel().getFont());
        tp.setOpaque(false);
        tp.setFocusable(false);

        installPanel.add(tp, BorderLayout.CENTER);
        installPanel.setBorder(new EmptyBorder(20, 20, 20, 20));

        diagFailed = new InstallDialog("Intelligent Retail Platform Synchronisation",
                "Synchronisation Failed",
                "The Wizard has did not complete the synchronisation of the Intelligent Retail Platform on your computer.",
                installPanel, false);
        diagFailed.setNextAction(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                diagFailed.setReturnStatus(0);
                diagFailed.setVisible(false);
            }
        });
        diagFailed.nextButton.setText("Finish");
        diagFailed.backButton.setVisible(false);
        diagFailed.cancelButton.setVisible(false);
    }

    /**
     * Install failure dialog shown by startWizard on status -3; it offers only Finish.
     */
    private void buildPanelFailed() {
        JPanel installPanel = new JPanel(new BorderLayout());

        JTextArea tp = new JTextArea();
        tp.setEditable(false);
        tp.setText("The Intelligent Retail Platform installation did not complete.");
        tp.setWrapStyleWord(true);
        tp.setLineWrap(true);
        tp.setFont(new JLabel().getFont());
        tp.setOpaque(false);
        tp.setFocusable(false);

        installPanel.add(tp, BorderLayout.CENTER);
        installPanel.setBorder(new EmptyBorder(20, 20, 20, 20));

        diagFailed = new InstallDialog("Intelligent Retail Platform Setup",
                "Installation Failed",
                "The installation Wizard has did not complete the installation of the Intelligent Retail Platform to your computer.",
                installPanel, false);
        diagFailed.setNextAction(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                diagFailed.setReturnStatus(0);
                diagFailed.setVisible(false);
            }
        });
        diagFailed.nextButton.setText("Finish");
        diagFailed.backButton.setVisible(false);
        diagFailed.cancelButton.setVisible(false);
    }

    /**
     * Drives the install steps by index. Each step is shown, then its perform is called, and its
     * return status picks the next index. -1 goes back, -2 quits with no end dialog, -3 shows
     * diagFailed and stops, and any other value advances. Stepping past the last slot shows
     * diagSuccess.
     */
    private void startWizard() {
        boolean quit = false, complete = false;
        int el = 0;
        while (!quit && !complete) {
            // Null slots are skipped going forward; with slot 2 empty, Next from slot 1 lands on
            // slot 3.
            if (diag[el] == null) {
                el++;
                continue;
            }

            diag[el].setVisible(true);
            diag[el].perform();

            // -1 goes back a step, -2 cancels, -3 marks a failure
            if (diag[el].getReturnStatus() == -1) {
                // Going back also skips null slots but never below 0. From slot 3, el becomes 2,
                // which is null, so the loop continues to 1 and stops. From slot 0, el becomes -1,
                // the loop exits because -1 > 0 is false, and the clamp below resets it to 0.
                do {
                    el--;
                } while (el > 0 && diag[el] == null);
                if (el < 0) {
                    el = 0;
                }
            } else if (diag[el].getReturnStatus() == -2) {
                quit = true;
            } else if (diag[el].getReturnStatus() == -3) {
                diagFailed.setVisible(true);
                break;
            } else {
                el++;
                // With 5 slots, advancing from index 4 makes el 5, which is >= diag.length, so the
                // success dialog is shown and the loop ends.
                if (el >= diag.length) {
                    diagSuccess.setVisible(true);
                    complete = true;
                }
            }
        }
    }

    /**
     * Rebuild-mode loop over exactly two steps, slots 0 and 1, using the same status codes as
     * startWizard but with no null skipping. Advancing past index 1 makes el 2, which shows
     * diagSuccess.
     */
    private void startWizardRebuildData() {
        boolean quit = false, complete = false;
        int el = 0;
        while (!quit && !complete) {
            diag[el].setVisible(true);
            diag[el].perform();

            // -1 goes back a step, -2 cancels, -3 marks a failure
            if (diag[el].getReturnStatus() == -1) {
                // Back from slot 0 pre-decrements el to -1, which is clamped to 0, so the first
                // step is shown again.
                if (--el < 0) {
                    el = 0;
                }
            } else if (diag[el].getReturnStatus() == -2) {
                quit = true;
            } else if (diag[el].getReturnStatus() == -3) {
                diagFailed.setVisible(true);
                break;
            } else {
                el++;
                if (el >= 2) {
                    diagSuccess.setVisible(true);
                    complete = true;
                }
            }
        }
    }

    /**
     * Replaces the install folder with the bundled copy. An existing folder is first renamed with
     * a _PreviousVersion suffix plus the time in milliseconds, so each run keeps the earlier
     * install under a distinct name. A rename that fails or reports false becomes an IOException
     * asking the user to close the application.
     */
    private boolean installIRConnect(InstallDialog diag, JTextArea outputArea) throws Exception {

        outputArea.setText(outputArea.getText() + "\nCopying Files");
        if (new File("c:\\" + INSTALL_LOCATION).exists()) {
            try {
                if (!new File("c:\\" + INSTALL_LOCATION).renameTo(new File("c:\\" + INSTALL_LOCATION + "_PreviousVersion" + PersistenceManager.getTimeInMillis()))) {
                    throw new IOException("The existing installation folder could not be renamed.");
                }
            } catch (Exception e) {
                throw new IOException("An error occurred renaming your existing installation of the Intelligent Retail Platform.\n\n" +
                        "Close this application if it is running and try again.\n\n" + e.getMessage());
            }
        }

        // Source folders are relative to the working directory. Training is seeded from the
        // bundled Live folder first, and the bundled Training folder is copied into it second. Any
        // copy failure is rethrown as one IOException carrying the cause's message.
        try {
            FileHelper.recurseCopy(new File("utils\\IR Connect"), new File("c:\\" + INSTALL_LOCATION));
            FileHelper.recurseCopy(new File("utils\\IR Connect\\Live"), new File("c:\\" + INSTALL_LOCATION + "\\Training"));
            FileHelper.recurseCopy(new File("utils\\IR Connect\\Training"), new File("c:\\" + INSTALL_LOCATION + "\\Training"));
            FileHelper.recurseCopy(new File("utils\\Utils"), new File("c:\\" + INSTALL_LOCATION + "\\Utils"));
            FileHelper.recurseCopy(new File("utils\\Ocius for PC"), new File("c:\\" + INSTALL_LOCATION + "\\Ocius for PC"));
            FileHelper.recurseCopy(new File("utils\\Ocius Sentinel"), new File("c:\\" + INSTALL_LOCATION + "\\Ocius Sentinel"));
            FileHelper.recurseCopy(new File("jre6"), new File("c:\\" + INSTALL_LOCATION + "\\jre6"));
        } catch (Exception e) {
            throw new IOException("An error occurred while copying necessary files to your computer.\n\n" + e.getMessage());
        }

        boolean createShortcuts = false;
        if (createShortcuts) {
            outputArea.setText(outputArea.getText() + "\nCreating Shortcuts");

            // Shortcut files are taken from the installed Live and Training folders and copied
            // into the all-users Start Menu, Startup and Desktop folders, but only where those
            // folders exist.
            File tillFile = new File("C:\\" + INSTALL_LOCATION + "\\Live\\IR-Till.lnk");
            File boFile = new File("C:\\" + INSTALL_LOCATION + "\\Live\\IR-Office.lnk");
            File tillMan = new File("C:\\" + INSTALL_LOCATION + "\\Live\\IR-TillManual.lnk");
            File boMan = new File("C:\\" + INSTALL_LOCATION + "\\Live\\IR-OfficeManual.lnk");
            File tillTrain = new File("C:\\" + INSTALL_LOCATION + "\\Training\\IR-Till.lnk");
            File boTrain = new File("C:\\" + INSTALL_LOCATION + "\\Training\\IR-Office.lnk");

            if (new File("C:\\Documents and Settings\\All Users\\Start Menu\\Programs").exists()) {
                File programFolder = new File("C:\\Documents and Settings\\All Users\\Start Menu\\Programs\\IR Connect");
                if (programFolder.exists()) {
                    FileHelper.deleteDir(programFolder);
                }
                programFolder.mkdir();

                File destTillFile = new File("C:\\Documents and Settings\\All Users\\Start Menu\\Programs\\IR Connect\\IR-Till.lnk");
                File destBOFile = new File("C:\\Documents and Settings\\All Users\\Start Menu\\Programs\\IR Connect\\IR-Office.lnk");
                File destTillMan = new File("C:\\Documents and Settings\\All Users\\Start Menu\\Programs\\IR Connect\\IR-TillManual.lnk");
                File destBOMan = new File("C:\\Documents and Settings\\All Users\\Start Menu\\Programs\\IR Connect\\IR-OfficeManual.lnk");
                File destTillTrain = new File("C:\\Documents and Settings\\All Users\\Start Menu\\Programs\\IR Connect\\Training\\IR-Till.lnk");
                File destBOTrain = new File("C:\\Documents and Settings\\All Users\\Start Menu\\Programs\\IR Connect\\Training\\IR-Office.lnk");

                File trainFolder = new File("C:\\Documents and Settings\\All Users\\Start Menu\\Programs\\IR Connect\\Training");
                if (trainFolder.exists()) {
                    FileHelper.deleteDir(programFolder);
                }
                trainFolder.mkdir();

                // Existing targets are deleted, recreated empty and filled by copying, then
                // renamed to their display names. A failure here is only shown to the user and
                // does not stop the install.
                if (tillFile.exists() && boFile.exists()) {
                    try {
                        if (destTillFile.exists()) {
                            destTillFile.delete();
                        }
                        if (destBOFile.exists()) {
                            destBOFile.delete();
                        }
                        if (destTillMan.exists()) {
                            destTillMan.delete();
                        }
                        if (destBOMan.exists()) {
                            destBOMan.delete();
                        }
                        if (destTillTrain.exists()) {
                            destTillTrain.delete();
                        }
                        if (destBOTrain.exists()) {
                            destBOTrain.delete();
                        }

                        destTillFile.createNewFile();
                        destBOFile.createNewFile();
                        destTillMan.createNewFile();
                        destBOMan.createNewFile();
                        destTillTrain.createNewFile();
                        destBOTrain.createNewFile();

                        FileHelper.fileCopy(tillFile, destTillFile);
                        FileHelper.fileCopy(boFile, destBOFile);
                        FileHelper.fileCopy(tillMan, destTillMan);
                        FileHelper.fileCopy(boMan, destBOMan);
                        FileHelper.fileCopy(tillTrain, destTillTrain);
                        FileHelper.fileCopy(boTrain, destBOTrain);

                        destTillFile.renameTo(new File("C:\\Documents and Settings\\All Users\\Start Menu\\Programs\\IR Connect\\IR Connect Till.lnk"));
                        destBOFile.renameTo(new File("C:\\Documents and Settings\\All Users\\Start Menu\\Programs\\IR Connect\\IR Connect Back Office.lnk"));
                        destTillMan.renameTo(new File("C:\\Documents and Settings\\All Users\\Start Menu\\Programs\\IR Connect\\IR Connect Till Manual.lnk"));
                        destBOMan.renameTo(new File("C:\\Documents and Settings\\All Users\\Start Menu\\Programs\\IR Connect\\IR Connect Back Office Manual.lnk"));
                        destTillTrain.renameTo(new File("C:\\Documents and Settings\\All Users\\Start Menu\\Programs\\IR Connect\\Training\\IR Connect Training Till.lnk"));
                        destBOTrain.renameTo(new File("C:\\Documents and Settings\\All Users\\Start Menu\\Programs\\IR Connect\\Training\\IR Connect Training Back Office.lnk"));
                    } catch (Exception e) {
                        JOptionPane.showMessageDialog(diag, "Could not create the Intelligent Retail Platform program group.\n\n" + e.getMessage());
                    }
                }
            }

            // A startup copy of the till shortcut is made only when Security does not report the
            // Vista platform.
            boolean addToStartup = !Security.isOnVistaPlatform();
            if (addToStartup) {
                File startupFolder = new File("C:\\Documents and Settings\\All Users\\Start Menu\\Programs\\Startup");
                if (startupFolder.exists()) {
                    if (tillFile.exists()) {
                        try {
                            File destFile = new File("C:\\Documents and Settings\\All Users\\Start Menu\\Programs\\Startup\\IR-Till.lnk");
                            if (destFile.exists()) {
                                destFile.delete();
                            }
                            destFile.createNewFile();
                            FileHelper.fileCopy(tillFile, destFile);
                        } catch (Exception e) {
                            JOptionPane.showMessageDialog(diag, "Could not create startup shortcut.\n\n" + e.getMessage());
                        }
                    }
                }
            }

            if (new File("C:\\Documents and Settings\\All Users\\Desktop").exists()) {
                File destTillFile = new File("C:\\Documents and Settings\\All Users\\Desktop\\IR-Till.lnk");
                File destBOFile = new File("C:\\Documents and Settings\\All Users\\Desktop\\IR-Office.lnk");
                if (tillFile.exists() && boFile.exists()) {
                    try {
                        if (destTillFile.exists()) {
                            destTillFile.delete();
                        }
                        if (destBOFile.exists()) {
                            destBOFile.delete();
                        }

                        destTillFile.createNewFile();
                        FileHelper.fileCopy(tillFile, destTillFile);
                        Thread.yield();
                        destBOFile.createNewFile();
                        FileHelper.fileCopy(destBOFile, destBOFile);
                        Thread.yield();
                    } catch (Exception e) {
                        JOptionPane.showMessageDialog(diag, "Could not create desktop icons.\n\n" + e.getMessage());
                    }
                }
            }

        }

        // Returns true on every normal exit; failures reach the caller only as thrown exceptions.
        return true;
    }

    /**
     * Re-synchronises the local data and writes a progress log to c:\irinstalllog.txt, recreated
     * on each call. Steps: configuration (install only), credentials, database rename, SiteConnect
     * sync, extra files (install only), then up to five SQL scripts. Every exception is logged and
     * rethrown, and the log writer is closed in finally.
     */
    private void rebuildData(JTextArea outputArea, String keyPhraseString, boolean fromInstall) throws Exception {
        File logFile = new File("c:\\irinstalllog.txt");
        if (logFile.exists()) {
            logFile.delete();
        }
        logFile.createNewFile();
        FileWriter fw = null;
        try {
            fw = new FileWriter(logFile);
            fw.write("\nInstallation - creating data   isOnDisc(): " + isOnDisc());

            // Only the install path downloads configuration.tex here. A failure is not caught
            // locally, so it aborts the whole rebuild, which depends on that file for the sync and
            // the SQL connection.
            if (fromInstall) {
                outputArea.setText(outputArea.getText() + "\nGetting configuration settings");
                fw.write("\ngetting congfig:  configuration.tex");
                getFileFromKeyedURL(keyPhraseString, "configuration.tex");
            }

            fw.write("\nGetting cred.raw");
            // cred.raw is tried first and cred.ini only if that fails. If both fail, the problem
            // is only logged (with the first error's message) and synchronisation still goes
            // ahead.
            try {
                getFileFromKeyedURL(keyPhraseString, "cred.raw");
            } catch (Exception e) {
                fw.write("\nGetting cred.ini");
                try {
                    getFileFromKeyedURL(keyPhraseString, "cred.ini");
                } catch (Exception e1) {
                    fw.write("\n Failed to get cred.raw or cred.ini   " + e.getMessage());
                }
            }

            fw.write("\nSynchronising Data");
            outputArea.setText(outputArea.getText() + "\nSynchronising Data");

            File sourceFile = new File("C:\\" + INSTALL_LOCATION + "\\Live\\IR.FDB");
            File destFile = new File("C:\\" + INSTALL_LOCATION + "\\Live\\IR_orig.FDB");
            fw.write("\n   rename data file: " + sourceFile.getAbsolutePath() +
                    " to " + destFile.getAbsolutePath());
            // Only prints a path to standard output; no file is created or moved.
            System.out.println(new File(INSTALL_LOCATION + "sync_" + PersistenceManager.getTime().getTime() + "_" + destFile.getName()).getAbsolutePath());

            // An older backup is preserved before a new one is made: IR_orig.FDB is renamed to
            // sync_<time>_IR_orig.FDB in the Live folder, which frees the IR_orig.FDB name for the
            // current database.
            if (destFile.exists()) {
                destFile.renameTo(new File("C:\\" + INSTALL_LOCATION + "\\Live\\sync_" + PersistenceManager.getTime().getTime() + "_" + destFile.getName()));
            }
            // A missing IR.FDB is silently skipped, but a rename that fails, for example while
            // another program holds the file, aborts with a message asking to shut applications
            // down.
            if (sourceFile.exists()) {
                boolean b = sourceFile.renameTo(destFile);
                if (!b) {
                    throw new Exception("Cannot rename the existing database. Please ensure all necessary applications are shut down, then try again.");
                }
            }
            fw.write("\n   renamed");


            // The shutdown indicator is removed so no flag file from an earlier run is present in
            // the Live folder when SiteConnect starts.
            String shutdownInd = "C:\\" + INSTALL_LOCATION + "\\Live\\" + IC_SHUTDOWN_INDICATOR;
            if (new File(shutdownInd).exists()) {
                new File(shutdownInd).delete();
            }

            fw.write("\nStarting SiteConnect 2.40");
            SiteConnect sc = null;

            try {
                // SiteConnect receives the same log writer so its progress lands in the same file.
                // A construction failure is logged and rethrown, which aborts the rebuild.
                sc = new SiteConnect(true, fw);
            } catch (Exception eee) {
                fw.write("\nERROR Launching SiteConnect: " + eee.getMessage());
                throw eee;
            }

            // A constructor either returns an object or throws, so sc is non-null whenever this
            // point is reached.
            if (sc != null) {
                System.out.println("160 sc: " + sc);
                fw.write("\nPreforming Sync with master db");
                // The sync reads configuration.tex from the Live folder and works in that folder
                // (note the trailing separator); the log writer and output area let it report
                // progress.
                sc.performSync("c:\\" + INSTALL_LOCATION + "\\Live\\configuration.tex",
                        "c:\\" + INSTALL_LOCATION + "\\Live\\",
                        true,
                        fw, outputArea);
                fw.write("\n   synchronised");
            }

            // After an install sync, three more files are fetched; each failure is only logged, so
            // a missing image or credential file does not fail the install.
            if (fromInstall) {
                System.out.println("250");
                fw.write("\nGetting documentheader.jpg");
                try {
                    getFileFromKeyedURL(keyPhraseString, "documentheader.jpg");
                } catch (Exception e) {
                    fw.write("\n Failed to get documentheader.jpg   ");
                }

                fw.write("\nGetting cred.raw");
                try {
                    getFileFromKeyedURL(keyPhraseString, "cred.raw");
                } catch (Exception e) {
                    fw.write("\n Failed to get cred.raw   ");
                }
                fw.write("\nGetting installcred.raw");
                try {
                    getFileFromKeyedURL(keyPhraseString, "installcred.raw");
                } catch (Exception e) {
                    fw.write("\n Failed to get installcred.raw   ");
                }
            }

            // Script names are i=0 → postinstall.sql and i=1..4 → postinstall1.sql to
            // postinstall4.sql; postinstall0.sql is never requested.
            for (int i = 0; i < 5; i++) {
                String downloadFileName = "postinstall" + i + ".sql";
                if (i == 0) {
                    downloadFileName = "postinstall.sql";
                }
                fw.write("\nGetting " + downloadFileName);
                Exception sqlFailure = null;
                try {
                    // The download lands in the Live folder, the same file the next line checks
                    // with forward slashes. A download exception jumps to the catch below and is
                    // only logged, so that script is skipped and the loop moves on.
                    getFileFromKeyedURL(keyPhraseString, downloadFileName);
                    File file = new File("C:/" + INSTALL_LOCATION + "/Live/" + downloadFileName);
                    if (!file.exists()) {
                        fw.write("\n Failed to get " + downloadFileName + "   " + file.getAbsolutePath() + " could not be found");
                    } else {
                        String sql = FileHelper.readFileToString(file);
                        // A script that is empty or only whitespace is skipped without opening a
                        // connection.
                        if (sql != null && !sql.trim().equals("")) {
                            Connection conn = null;
                            BufferedReader br = null;
                            try {
                                // The connection URL is derived from the Live configuration.tex,
                                // and the login is SYSDBA with the password held by
                                // PersistenceManager.
                                String dataSourceURL = SystemUpgradeUtils.setupConnectionParamsLocal(FileHelper.readFileToString(new File("c:\\" + INSTALL_LOCATION + "\\Live\\configuration.tex")));
                                fw.write("\n      preparing to execute " + downloadFileName + "   dataSourceURL: " + dataSourceURL);
                                conn = DriverManager.getConnection(dataSourceURL, "SYSDBA", PersistenceManager.localDBpassword);
                                fw.write("\n      preparing to execute " + downloadFileName + "   conn: " + conn);
                                // With autocommit off, each script is committed once after all its
                                // statements run; a failure leads to a rollback attempt, so a
                                // script is applied whole or not at all as far as the database's
                                // transaction allows.
                                conn.setAutoCommit(false);
                                br = new BufferedReader(new FileReader(file));
                                fw.write("\n      preparing to execute " + downloadFileName + "   sql: " + br);
                                SystemUpgradeUtils.executeSQLStatements(conn, br, false, true);
                                conn.commit();
                                fw.write("\nFinished " + downloadFileName + " ran and committed");
                            } catch (Exception e) {
                                fw.write("\nInstall Error running " + downloadFileName + ": " + e.getMessage());
                                // The error is kept in sqlFailure rather than rethrown, so the
                                // outer catch (which only logs download problems) cannot swallow
                                // it. The check after that catch then aborts the rebuild. For
                                // example, a failing postinstall2.sql stops the loop before
                                // postinstall3.sql is fetched.
                                sqlFailure = e;
                                e.printStackTrace();
                                e.getMessage();
                                try {
                                    // If getConnection itself failed, conn is null and the
                                    // resulting exception is absorbed by the empty catch.
                                    conn.rollback();
                                } catch (Exception e2) {

                                }
                            } finally {
                                // Closing runs whether the script succeeded or not. An exception
                                // thrown while closing reaches the outer catch and is logged as a
                                // download failure.
                                if (conn != null) {
                                    conn.close();
                                }
                                if (br != null) {
                                    br.close();
                                }

                            }
                        }
                    }
                } catch (Exception e) {
                    fw.write("\n Failed to get " + downloadFileName + "   ");
                }
                // Checked after the download catch so an SQL failure always ends the rebuild with
                // the script's name in the message.
                if (sqlFailure != null) {
                    throw new Exception("An error occurred running " + downloadFileName + ".\n\n" + sqlFailure.getMessage());
                }
            }
            fw.write("\nFinished");

        } catch (Exception e5) {
            // Every failure is written to the log before being rethrown to perform, which turns it
            // into status -3.
            e5.printStackTrace();
            fw.write("Install Error: " + e5.getMessage());
            throw e5;
        } finally {
            if (fw != null) {
                fw.close();
            }
        }
    }

    /**
     * Disc mode is signalled by a file named on.cd or on.dvd in the working directory. It decides
     * whether the key phrase is asked for and whether keyed downloads happen at all.
     */
    private boolean isOnDisc() {
        boolean onDisc = false;
        if (new File("on.cd").exists() || new File("on.dvd").exists()) {
            onDisc = true;
        }
        return onDisc;
    }

    /**
     * Resets the local database to a starter state: it clears transactions, customers, listed
     * vendors, articles, stock and site data, then inserts eleven category/hot-key article pairs.
     * Each group is committed separately, so groups finished before a failure stay applied. It
     * reuses c:\irinstalllog.txt, recreating it and so wiping an earlier rebuild log.
     */
    private void prepareDatabase(JTextArea outputArea) throws Exception {
        outputArea.setText(outputArea.getText() + "\nPreparing Database");

        Connection conn = null;
        String sql = "";
        FileWriter fw = null;
        try {
            File file = new File("c:\\irinstalllog.txt");
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            fw = new FileWriter(file);

            String dataSourceURL = SystemUpgradeUtils.setupConnectionParamsLocal(FileHelper.readFileToString(new File("c:\\" + INSTALL_LOCATION + "\\Live\\configuration.tex")));
            fw.write("local db to prepare - dataSourceURL: " + dataSourceURL);
            conn = DriverManager.getConnection(dataSourceURL, "SYSDBA", PersistenceManager.localDBpassword);
            conn.setAutoCommit(false);
            fw.write("   connected to local db");

            // Two statements are used because executing a new statement on a JDBC Statement closes
            // its open ResultSet; stmt keeps the address query open while updateStmt runs the
            // deletes.
            Statement stmt = conn.createStatement();
            try {
                Statement updateStmt = conn.createStatement();
                try {
                    // delete transactional details
                    outputArea.setText(outputArea.getText() + "\n      Transactions");
                    // Transaction tables are cleared from line-level detail up to the header
                    // table, followed by order tracking.
                    sql = "delete from transaction_payment";
                    updateStmt.executeUpdate(sql);
                    sql = "delete from transaction_line_discount";
                    updateStmt.executeUpdate(sql);
                    sql = "delete from transaction_line";
                    updateStmt.executeUpdate(sql);
                    sql = "delete from transaction_hdr";
                    updateStmt.executeUpdate(sql);

                    sql = "delete from order_tracking";
                    updateStmt.executeUpdate(sql);

                    // delete customers and their addresses
                    outputArea.setText(outputArea.getText() + "\n      Customers");
                    // Addresses are found through their classification rows, so the ids are read
                    // and each address deleted before the classification rows themselves are
                    // removed.
                    sql = "select address_id from address_clsfn where address_clsfn_domain_id in (1071, 1072)";
                    ResultSet rs = stmt.executeQuery(sql);
                    while (rs.next()) {
                        sql = "delete from address where address_id = " + rs.getInt(1);
                        updateStmt.executeUpdate(sql);
                    }

                    sql = "delete from address_clsfn where address_clsfn_domain_id in (1071,1072)";
                    updateStmt.executeUpdate(sql);
                    sql = "delete from customer";
                    updateStmt.executeUpdate(sql);

                    conn.commit();

                    // delete the listed vendors and their addresses
                    outputArea.setText(outputArea.getText() + "\n      Vendors");
                    // Fixed vendor ids, inserted into each IN clause as text. The same list drives
                    // the address lookup, the classification delete and the vendor delete, so all
                    // three touch the same vendors.
                    String vendorsIdsToRemove = "5,6,7,8,9,10,14,15,22,26,29,31,35,38,39,40,41,44,45,48,56,57,58,59,62,63,67,68,73,78,81,83,86,88,89,93,94,96,98,99,102,121,122,124,129,190,191,194,195";
                    sql = "select address_id from address_clsfn where address_clsfn_domain_id = 1070 and object_id in (" + vendorsIdsToRemove + ")";
                    rs = stmt.executeQuery(sql);
                    while (rs.next()) {
                        sql = "delete from address where address_id = " + rs.getInt(1);
                        updateStmt.executeUpdate(sql);
                    }

                    sql = "delete from address_clsfn where address_clsfn_domain_id = 1070 and object_id in (" + vendorsIdsToRemove + ")";
                    updateStmt.executeUpdate(sql);
                    sql = "delete from vendor where vendor_id in (" + vendorsIdsToRemove + ")";
                    updateStmt.executeUpdate(sql);

                    conn.commit();

                    // delete articles and recreate the category records
                    outputArea.setText(outputArea.getText() + "\n      Articles");
                    // Vendor articles and articles with ids above 10 are removed, keeping ids 1 to
                    // 10; the category rows inserted below start at id 11.
                    sql = "delete from vendor_article where vendor_article_id > 10";
                    updateStmt.executeUpdate(sql);
                    sql = "delete from vendor_article_site where vendor_article_id > 10";
                    updateStmt.executeUpdate(sql);
                    sql = "delete from vendor_article_clsfn";
                    updateStmt.executeUpdate(sql);
                    sql = "delete from vendor_article_clsfn_discount";
                    updateStmt.executeUpdate(sql);
                    sql = "delete from discount_scheme";
                    updateStmt.executeUpdate(sql);
                    sql = "delete from list_class_clsfn";
                    updateStmt.executeUpdate(sql);
                    sql = "delete from list_class";
                    updateStmt.executeUpdate(sql);
                    sql = "delete from article where article_id > 10";
                    updateStmt.executeUpdate(sql);
                    sql = "delete from blob_storage";
                    updateStmt.executeUpdate(sql);
                    int[] keyCodes = {113, 114, 115, 116, 117, 118, 119, 91, 93, 122, 123, 120};
                    // Each pass i inserts a category article with id i+11 (11 to 21) and a hot-key
                    // article with id i+51 (51 to 61). catDesc keeps the last two characters of
                    // "000"+(i+1): i=0 gives "0001" → "01", and i=10 gives "00011" → "11". Hot-key
                    // codes are 'AA00' followed by i+51, so i=0 gives AA0051, and the key code
                    // comes from keyCodes[i].
                    for (int i = 0; i < 11; i++) {
                        String catDesc = "000" + (i + 1);
                        catDesc = catDesc.substring(catDesc.length() - 2);

                        sql = "INSERT INTO VENDOR_ARTICLE (VENDOR_ARTICLE_ID,VENDOR_ID,ARTICLE_ID,VENDOR_ARTICLE_CODE,REORDER_CODE,DESCRIPTION,SHORT_DESCRIPTION," +
                                "VAT_CODE_DOMAIN_ID,BARCODE,PREFERRED_VENDOR_ARTICLE_ID,PRICE,QUANTITY,LAST_STOCK_TAKE_DATE,REORDER_LEVEL,MIN_QTY_PER_PACK," +
                                "HOT_KEY_CODE,GROUP_CODE,REPLENISH) VALUES (" + (i + 11) + ",1," + (i + 11) + ",NULL,NULL,'Category " + catDesc + "','Category " + catDesc +
                                "',1061,NULL,NULL,NULL,NULL,NULL,NULL,NULL,NULL,NULL,1)";
                        updateStmt.executeUpdate(sql);

                        sql = "INSERT INTO VENDOR_ARTICLE (VENDOR_ARTICLE_ID,VENDOR_ID,ARTICLE_ID,VENDOR_ARTICLE_CODE,REORDER_CODE,DESCRIPTION,SHORT_DESCRIPTION," +
                                "VAT_CODE_DOMAIN_ID,BARCODE,PREFERRED_VENDOR_ARTICLE_ID,PRICE,QUANTITY,LAST_STOCK_TAKE_DATE,REORDER_LEVEL,MIN_QTY_PER_PACK," +
                                "HOT_KEY_CODE,GROUP_CODE,REPLENISH) VALUES (" + (i + 51) + ",1," + (i + 51) + ",'AA00" + (i + 51) + "',NULL,'Category " + catDesc + ", Category " + catDesc +
                                " hot-key','Category " + catDesc + " hot-key',1061,NULL,NULL,NULL,0,null,NULL,NULL," + keyCodes[i] + ",NULL,1)";
                        updateStmt.executeUpdate(sql);

                        // Each vendor article gets a matching ARTICLE row with the same id, using
                        // a different type domain for the category row and the hot-key row.
                        sql = "INSERT INTO ARTICLE (ARTICLE_ID,ARTICLE_TYPE_DOMAIN_ID,ARTICLE_SUB_TYPE_DOMAIN_ID,PICTURE_BLOB_STORAGE_ID,FULL_TEXT_BLOB_STORAGE_ID) VALUES (" + (i + 11) + ",1013,NULL,0,0)";
                        updateStmt.executeUpdate(sql);
                        sql = "INSERT INTO ARTICLE (ARTICLE_ID,ARTICLE_TYPE_DOMAIN_ID,ARTICLE_SUB_TYPE_DOMAIN_ID,PICTURE_BLOB_STORAGE_ID,FULL_TEXT_BLOB_STORAGE_ID) VALUES (" + (i + 51) + ",1010,1150,0,0)";
                        updateStmt.executeUpdate(sql);

                        // Classification links form a chain: link i+11 ties vendor article 1 to
                        // category i+11, and link i+51 ties that category to its hot-key article
                        // i+51.
                        sql = "INSERT INTO VENDOR_ARTICLE_CLSFN (VENDOR_ARTICLE_CLSFN_ID,VENDOR_ARTICLE_ID1,VENDOR_ARTICLE_ID2,OVERRIDE_PRICE,OVERRIDE_QUANTITY,OVERRIDE_REORDER_LEVEL) VALUES (" + (i + 11) + ",1," + (i + 11) + ",NULL,NULL,NULL)";
                        updateStmt.executeUpdate(sql);
                        sql = "INSERT INTO VENDOR_ARTICLE_CLSFN (VENDOR_ARTICLE_CLSFN_ID,VENDOR_ARTICLE_ID1,VENDOR_ARTICLE_ID2,OVERRIDE_PRICE,OVERRIDE_QUANTITY,OVERRIDE_REORDER_LEVEL) VALUES (" + (i + 51) + "," + (i + 11) + "," + (i + 51) + ",NULL,NULL,NULL)";
                        updateStmt.executeUpdate(sql);
                    }

                    conn.commit();
                    // delete stock
                    outputArea.setText(outputArea.getText() + "\n      Stock");
                    sql = "delete from stock_movement";
                    updateStmt.executeUpdate(sql);
                    sql = "delete from stock_take_article";
                    updateStmt.executeUpdate(sql);
                    sql = "delete from stock_take";
                    updateStmt.executeUpdate(sql);

                    conn.commit();
                    // misc cleanup
                    outputArea.setText(outputArea.getText() + "\n      Finalising");
                    // Leaves till 20 and sites 10 and 20 with fixed names and settings, and resets
                    // the code counter in next_code row 1 to 'AA1000'.
                    sql = "update next_code set next_code = 'AA1000' where next_code_id = 1";
                    updateStmt.executeUpdate(sql);
                    sql = "delete from till_operator";
                    updateStmt.executeUpdate(sql);
                    sql = "delete from till where till_id > 20";
                    updateStmt.executeUpdate(sql);
                    sql = "update till set till_name = 'Till 1' where till_id = 20";
                    updateStmt.executeUpdate(sql);
                    sql = "delete from site where site_id > 20";
                    updateStmt.executeUpdate(sql);
                    sql = "update site set site_name = 'Internet' where site_id = 10";
                    updateStmt.executeUpdate(sql);
                    sql = "update site set site_name = 'Site 1', generators_start_id = 1000, article_code_prefix = 'A', site_code = 'Site1', sync_level = 0 where site_id = 20";
                    updateStmt.executeUpdate(sql);
                    sql = "delete from voucher";
                    updateStmt.executeUpdate(sql);
                    sql = "delete from website";
                    updateStmt.executeUpdate(sql);
                    sql = "delete from website_colour";
                    updateStmt.executeUpdate(sql);
                    sql = "delete from session";
                    updateStmt.executeUpdate(sql);
                    // After clearing sessions, one new session is opened for till 20 starting at
                    // the database's current timestamp.
                    sql = "insert into session (session_from, till_id) values (current_timestamp, 20)";
                    updateStmt.executeUpdate(sql);

                    sql = "delete from temp_record_list";
                    updateStmt.executeUpdate(sql);

                    conn.commit();
                    // misc cleanup
                    sql = "delete from deleted";
                    updateStmt.executeUpdate(sql);
                    conn.commit();
                } finally {
                    updateStmt.close();
                }
            } finally {
                // The connection is closed here on both paths, before the outer catch runs.
                stmt.close();
                conn.close();
            }

        } catch (Exception e) {
            fw.write(e.getMessage());
            e.printStackTrace();
            if (fw != null) {
                fw.close();
            }
            String msg = e.getMessage();
            try {
                // A rollback can only discard the group in progress, since earlier groups were
                // already committed. Any error from it is ignored so the wrapped message below is
                // still thrown.
                conn.rollback();
            } catch (Exception e2) {

            }
            // The message carries the text of the last statement attempted, which tells which step
            // of the reset failed.
            throw new Exception("An error occurred while performing database setup.\n\nLast statement: " + sql + "\n\n" + msg);
        }
    }

    /**
     * Probes whether a keyed file can be opened without downloading it. It builds the same URL and
     * destination as getFileFromKeyedURL and applies the same destination checks, so an unwritable
     * Live file also fails the probe. It tries up to three times to open the stream, closes it,
     * and turns any exception into false.
     */
    private static boolean canReadKeyedURL(String key, String file) {
        boolean returnVal = true;
        try {
            URL source = new URL("http://www.vendor-downloads.example/www/~download/" + key + "/" + file);
            File dest = new File("c:\\" + INSTALL_LOCATION + "\\Live\\" + file);

            if (source == null)
                throw new Exception("src attribute is required");
            if (dest == null)
                throw new Exception("dest attribute is required");
            // These destination checks run even though nothing is written, so a directory or
            // read-only file at the Live path makes the key look invalid.
            if (dest.exists() && dest.isDirectory())
                throw new Exception(
                        "The specified destination is a directory when it should be a file: "
                                + dest.getAbsolutePath());
            if (dest.exists() && !dest.canWrite())
                throw new Exception("Can't write to " + dest.getAbsolutePath());

            URLConnection connection = source.openConnection();
            connection.connect();

            InputStream is = null;
            // Retrying multiple times
            int i = 0;
            // Up to three attempts read from the same URLConnection; a successful attempt breaks
            // out of the loop.
            for (i = 0; i < 3; ++i) {
                try {
                    is = connection.getInputStream();
                } catch (IOException ex) {
                    returnVal = false;
                    continue;
                }
                break;
            }
            if (is == null) {
                returnVal = false;
            } else {
                is.close();
            }
        } catch (Exception e) {
            returnVal = false;
        }

        return returnVal;
    }

    /**
     * Downloads the keyed file into the Live folder under the same name, replacing any existing
     * copy. It throws when the destination is a directory or unwritable, or when no stream opens
     * after three attempts. I/O errors are wrapped in a plain Exception, which callers catch to
     * decide whether the failure is fatal.
     */
    private static void getFileFromKeyedURL(String key, String file) throws MalformedURLException, Exception {
        URL source = new URL("http://www.vendor-downloads.example/www/~download/" + key + "/" + file);
        File dest = new File("c:\\" + INSTALL_LOCATION + "\\Live\\" + file);

        if (source == null)
            throw new Exception("src attribute is required");
        if (dest == null)
            throw new Exception("dest attribute is required");
        if (dest.exists() && dest.isDirectory())
            throw new Exception(
                    "The specified destination is a directory when it should be a file: "
                            + dest.getAbsolutePath());
        if (dest.exists() && !dest.canWrite())
            throw new Exception("Can't write to " + dest.getAbsolutePath());

        try {
            URLConnection connection = source.openConnection();
            connection.connect();
            InputStream is = null;
            // Retrying multiple times
            int i = 0;
            for (i = 0; i < 3; ++i) {
                try {
                    is = connection.getInputStream();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    continue;
                }
                break;
            }

            if (is == null) {
                throw new Exception("Cannot read from " + source);
            }

            // Opening a FileOutputStream truncates an existing file, so the previous copy is lost
            // as soon as the transfer starts.
            FileOutputStream fos = new FileOutputStream(dest);
            boolean finished = false;
            try {
                // The transfer uses a 1024 * 100 = 102400-byte buffer; read returns -1 at end of
                // stream, which ends the loop.
                byte[] buffer = new byte[1024 * 100];
                int dots = 0;
                for (int length; (length = is.read(buffer)) >= 0; ) {
                    fos.write(buffer, 0, length);
                }
                finished = true;
            } finally {
                if (fos != null) {
                    fos.close();
                }
                is.close();
                // finished stays false if reading or writing threw, so a partly written file is
                // deleted rather than left looking complete.
                if (!finished) {
                    // the download did not complete successfully
                    dest.delete();
                }
            }
        } catch (IOException ioe) {
            throw new Exception(ioe);
        }
    }

    /**
     * Entry point. It uses the system look and feel and chooses rebuild mode when the first
     * argument contains "rebuild" in any case, so "-Rebuild" qualifies and later arguments are
     * ignored. The wizard runs inside the constructor, so System.exit in finally ends the program
     * after the wizard or after an error dialog.
     */
    public static void main(String[] args) {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

            if (args.length > 0 && (args[0].toLowerCase()).indexOf("rebuild") > -1) {
                new Installer(true);
            } else {
                new Installer(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(null, e);
        } finally {
            System.exit(0);
        }
    }

}
