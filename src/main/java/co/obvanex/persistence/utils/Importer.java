/*
 * Runs a six-step Swing wizard that helps a user prepare a tab-delimited file, choose it, import
 * it through StockImporter into the given PersistenceManager, and then see a success or failure
 * summary. The constructor builds every step dialog into diag first and then hands control to
 * startWizard, which moves an index back and forth according to the return status each dialog's
 * buttons leave behind. The import step writes its results into shared instance fields: the row,
 * warning and entity counts, the exceptions file and any exception. The summary panels read those
 * fields, so they are built only after the import has finished. The testing warning step is
 * skipped whenever the persistence manager reports training mode.
 */
package co.obvanex.persistence.utils;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.helpers.FileHelper;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.ui.backoffice.StockFrame;
import co.obvanex.ui.till.PoSFrame;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;

public class Importer {

	public static final String INSTALL_LOCATION = PoSFrame.APPLICATION_NAME;
	public static final String IC_SHUTDOWN_INDICATOR = "C:\\" + INSTALL_LOCATION + "\\Live\\icshutdown.yes";
	/**
	 * Above this row count the success panel offers the Optimise Now! button and grows. At 101
	 * rows it appears; at exactly 100 it does not.
	 */
	public static final int OPTIMISE_WHEN_MORE_THAN_ROWS = 100;
	public static final boolean TEST_MODE = false;

	/**
	 * One dialog per wizard step, filled by buildPanel1..6 at index step - 1. startWizard walks
	 * this array, and its length of 6 marks the end of the wizard.
	 */
	ImportDialog[] diag = new ImportDialog[6];
	ImportDialog diagFailed = null;
	ImportDialog diagSuccess = null;
	PersistenceManager pm;
	File importFile = null;
	/**
	 * Set from the progress listener while the import runs and then from the return value of
	 * importStock. After a failure it keeps the last committed count that the listener reported,
	 * which the failed panel then shows.
	 */
	int rowsProcessed = 0;
	int warnings = 0;
	int articlesCount = 0;
	int articlesUpdatedCount = 0;
	int customersCount = 0;
	int vendorsCount = 0;
	StockFrame stockFrame = null;
	/**
	 * Warning report produced by StockImporter. Show Warnings opens it, and it stays null if the
	 * import never finished.
	 */
	File exceptionsFile = null;
	/**
	 * Set only when the import step throws; buildPanelFailed reads its message.
	 */
	Exception importException = null;

	/**
	 * Builds every step before starting the wizard, because startWizard indexes into diag
	 * immediately. The whole wizard runs inside this constructor, so it returns only after the
	 * loop ends.
	 */
	public Importer(PersistenceManager pm, StockFrame stockFrame) {
		this.pm = pm;
		this.stockFrame = stockFrame;
		buildPanel1();
		buildPanel2();
		buildPanel3();
		buildPanel4();
		buildPanel5();
		buildPanel6();
		startWizard();
	}

	/*
	 * Build setup wizard panels
	 */

	private void buildPanel1() {
		final int step = 1;

		JPanel welcomePanel = new JPanel(new BorderLayout());

		JTextArea textArea = new JTextArea();
		textArea.setEditable(false);
		String text = "";
		text += "This wizard will guide you through the steps to import data from a spreadsheet or text file into "
				+ PoSFrame.APPLICATION_NAME + ".\n\n\n";
		text += "Click Cancel to quit the data import.\n\n" + "Click Next to continue.";

		textArea.setText(text);
		textArea.setWrapStyleWord(true);
		textArea.setLineWrap(true);
		textArea.setFont(new JLabel().getFont());
		textArea.setOpaque(false);
		textArea.setFocusable(false);
		welcomePanel.add(textArea, BorderLayout.CENTER);

		welcomePanel.setBorder(new EmptyBorder(20, 20, 20, 20));

		diag[step - 1] = new ImportDialog(PoSFrame.APPLICATION_NAME + " Data Import", "Welcome to the "
				+ PoSFrame.APPLICATION_NAME + " Data Import Wizard",
				"      This wizard will guide you through the data import process.", welcomePanel, false);

		// Status 0 is none of the back, cancel or failure codes, so startWizard treats it as Next.
		// Hiding the dialog ends this step's turn in the loop.
		diag[step - 1].setNextAction(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				diag[step - 1].setReturnStatus(0);
				diag[step - 1].setVisible(false);
			}
		});

		// This is the first step, so Back is hidden; startWizard also clamps the index at 0 if a
		// back status ever arrives here.
		diag[step - 1].backButton.setVisible(false);

	}

	private void buildPanel2() {
		final int step = 2;

		JPanel addHeadersPanel = new JPanel(new BorderLayout());

		JTextArea textArea = new JTextArea();
		textArea.setEditable(false);
		String text = "";
		text += "To setup your spreadsheet or text file ready for importing, you first need a header row at the top of your data to identify each column.\n\n";
		text += "Copy (Ctrl-C) as many of the headers as you need and paste (Ctrl-V) them into your header row:\n";

		textArea.setText(text);
		textArea.setWrapStyleWord(true);
		textArea.setLineWrap(true);
		textArea.setFont(new JLabel().getFont());
		textArea.setOpaque(false);
		textArea.setFocusable(false);
		addHeadersPanel.add(textArea, BorderLayout.NORTH);

		JTextArea headerArea = new JTextArea();
		headerArea.setEditable(false);
		JScrollPane scrollPane = new JScrollPane(headerArea);
		addHeadersPanel.add(scrollPane, BorderLayout.CENTER);

		addHeadersPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

		String headers = "";

		// One header per line in a read-only area, so the user can select and copy exactly the
		// headers they need.
		for (int i = 0; i < StockImporter.IMPORT_HEADERS.length; i++) {
			headers += StockImporter.IMPORT_HEADERS[i] + "\n";
		}

		headerArea.setText(headers);

		diag[step - 1] = new ImportDialog(PoSFrame.APPLICATION_NAME + " Data Import", "Setting Up Your Data File",
				"      You first need to identify each column in your data file.", addHeadersPanel, false);

		diag[step - 1].setNextAction(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				diag[step - 1].setReturnStatus(0);
				diag[step - 1].setVisible(false);
			}
		});
		diag[step - 1].backButton.setVisible(true);

	}

	private void buildPanel3() {
		final int step = 3;

		JPanel addCheckListPanel = new JPanel(new BorderLayout());

		JTextArea textArea = new JTextArea();
		textArea.setEditable(false);
		String text = "";
		text += "Please review the following checklist to ensure your data file is in the best possible state prior to import.\n";

		textArea.setText(text);
		textArea.setWrapStyleWord(true);
		textArea.setLineWrap(true);
		textArea.setFont(new JLabel().getFont());
		textArea.setOpaque(false);
		textArea.setFocusable(false);

		JTextArea listArea = new JTextArea();
		listArea.setEditable(false);
		String listText = "";

		listText += "\u00BB  Supplier price (our_supplier:price) excludes VAT.\n\n";
		listText += "\u00BB  Retail price (us:price) is your selling price as displayed to your customer.\n\n";
		listText += "\u00BB  Do not include suppliers and customers in the same import file.\n\n";
		listText += "\u00BB  When adding stock for existing suppliers, specify the supplier description\n    (vendor:vendor_description) to identify which supplier.\n\n";
		listText += "\u00BB  If using an Excel spreadsheet, use the clean() function in Excel to insure there are no\n    hidden or special characters in your data. For more details on this goto the relevant help\n    page in Excel.\n\n";
		listArea.setText(listText);
		listArea.setWrapStyleWord(true);
		listArea.setLineWrap(true);
		listArea.setFont(new JLabel().getFont());
		listArea.setOpaque(false);
		listArea.setFocusable(false);

		listArea.setBorder(new EmptyBorder(0, 20, 0, 0));

		addCheckListPanel.add(textArea, BorderLayout.NORTH);
		addCheckListPanel.add(listArea, BorderLayout.CENTER);
		addCheckListPanel.setBorder(new EmptyBorder(20, 20, 20, 20));

		diag[step - 1] = new ImportDialog(PoSFrame.APPLICATION_NAME + " Data Import", "Conformity Checklist",
				"      Review the conformity checklist prior to import.", addCheckListPanel, false);

		diag[step - 1].setNextAction(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				diag[step - 1].setReturnStatus(0);
				diag[step - 1].setVisible(false);
			}
		});
		diag[step - 1].backButton.setVisible(true);

	}

	private void buildPanel4() {
		final int step = 4;

		boolean needAcknowledgement = false;

		JPanel welcomePanel = new JPanel(new BorderLayout());

		JTextArea textArea = new JTextArea();
		textArea.setEditable(false);
		String text = "";
		text += "WARNING: This process is NOT REVERSIBLE and therefore it is important that you test your data import file in a training or test environment first. If you have not already done this, it is strongly advised to do this now.\n\n\n";
		needAcknowledgement = true;
		text += "Click Cancel to quit the data import.\n\n" + "Click Next to continue.";

		textArea.setText(text);
		textArea.setWrapStyleWord(true);
		textArea.setLineWrap(true);
		textArea.setFont(new JLabel().getFont());
		textArea.setOpaque(false);
		textArea.setFocusable(false);
		welcomePanel.add(textArea, BorderLayout.CENTER);

		welcomePanel.setBorder(new EmptyBorder(20, 20, 20, 20));

		// Unlike the other steps, this dialog is built with the true flag and an acknowledgement
		// line. It is the step at index 3, which startWizard skips in training mode.
		diag[step - 1] = new ImportDialog(PoSFrame.APPLICATION_NAME + " Data Import", "Data Import Warning",
				"      Acknowledge that you have tested your data import file.", welcomePanel, true,
				"I have tested my import file and accept its quality ");

		diag[step - 1].setNextAction(new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				diag[step - 1].setReturnStatus(0);
				diag[step - 1].setVisible(false);
			}
		});

		diag[step - 1].backButton.setVisible(true);

	}

	private void buildPanel5() {
		final int step = 5;

		JPanel addCheckListPanel = new JPanel(new BorderLayout());

		JTextArea textArea = new JTextArea();
		textArea.setEditable(false);
		String text = "";
		text += "If you are using a spreadsheet please save your spreadsheet choosing Text (Tab delimited) as the save type.\n\n";
		text += "If you are using a text file please ensure this is in a tab delimitted format (i.e. each column is seperated by a tab spacing).\n\n\n";
		text += "Press the button to open your tab delimited data file.";

		textArea.setText(text);
		textArea.setWrapStyleWord(true);
		textArea.setLineWrap(true);
		textArea.setFont(new JLabel().getFont());
		textArea.setOpaque(false);
		textArea.setFocusable(false);

		JPanel openFilePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

		diag[step - 1] = new ImportDialog(PoSFrame.APPLICATION_NAME + " Data Import", "Select Your Data File",
				"      Open your data file to import.", addCheckListPanel, false);
		final ImportDialog dialog = diag[step - 1];

		final JLabel fileLabel = new JLabel("");

		// Kept in a final local so the Open button's handler can enable Next once a file has been
		// chosen.
		final JButton nextBtn = diag[step - 1].nextButton;
		JButton openBtn = new JButton(new AbstractAction("Open...") {
			private static final long serialVersionUID = 2406722223749776382L;

			public void actionPerformed(ActionEvent e) {
				JFileChooser fc = new JFileChooser();
				fc.setDialogTitle("Open Import File");
				fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				// The chooser starts in the process's working directory and lists only .txt files
				// and folders, through TextFileFilter.
				fc.setCurrentDirectory(new File("."));
				fc.setFileFilter(new TextFileFilter());
				int result = fc.showOpenDialog(dialog);
				// On cancel nothing changes. Any earlier choice stays in importFile, and Next
				// keeps whatever enabled state it already had.
				if (result == JFileChooser.APPROVE_OPTION) {
					importFile = fc.getSelectedFile();
					fileLabel.setText("\n\nImport File: " + importFile.getAbsolutePath());
					nextBtn.setEnabled(true);
				}
			}
		});
		openFilePanel.add(new JLabel("     "));
		openFilePanel.add(openBtn);

		addCheckListPanel.add(textArea, BorderLayout.NORTH);
		addCheckListPanel.add(openFilePanel, BorderLayout.CENTER);
		addCheckListPanel.add(fileLabel, BorderLayout.SOUTH);
		addCheckListPanel.setBorder(new EmptyBorder(20, 20, 20, 20));

		diag[step - 1].setNextAction(new AbstractAction() {
			private static final long serialVersionUID = 5538547945925956265L;

			public void actionPerformed(ActionEvent e) {
				diag[step - 1].setReturnStatus(0);
				diag[step - 1].setVisible(false);
			}
		});
		diag[step - 1].backButton.setVisible(true);

		// Next starts disabled, so the wizard cannot reach the import step until importFile has
		// been set by the chooser.
		diag[step - 1].nextButton.setEnabled(false);

	}

	private void buildPanel6() {
		final int step = 6;

		JPanel addCheckListPanel = new JPanel(new BorderLayout());

		JTextArea textArea = new JTextArea();
		textArea.setEditable(false);
		String text = "";
		text += "Importing your data please wait...\n\n";
		final JLabel rowsLabel = new JLabel("          0" + " rows processed");

		textArea.setText(text);
		textArea.setWrapStyleWord(true);
		textArea.setLineWrap(true);
		textArea.setFont(new JLabel().getFont());
		textArea.setOpaque(false);
		textArea.setFocusable(false);

		addCheckListPanel.add(textArea, BorderLayout.NORTH);
		addCheckListPanel.add(rowsLabel, BorderLayout.CENTER);
		addCheckListPanel.add(new JPanel(), BorderLayout.SOUTH);
		addCheckListPanel.setBorder(new EmptyBorder(20, 20, 20, 20));

		diag[step - 1] = new ImportDialog(PoSFrame.APPLICATION_NAME + " Data Import", "Importing Your Data",
				"      Your data is now being imported into " + PoSFrame.APPLICATION_NAME + ".", addCheckListPanel, false) {
			private static final long serialVersionUID = -7705044230367991395L;

			// Runs the import on the thread that is driving startWizard. The outcome is reported
			// only through the return status: 0 on success and -3 on any exception. Both paths
			// fall through the finally block, which resets the cursor and hides the dialog.
			public boolean perform() {
				diag[step - 1].setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				try {
					StockImporter si = new StockImporter();
					PropertyChangeListener pcl = new PropertyChangeListener() {
						public void propertyChange(PropertyChangeEvent evt) {
							// The new value is converted to text and parsed as an int, so a
							// non-numeric value would throw inside the listener. rowsProcessed
							// instead takes the committed count from the importer itself.
							rowsLabel.setText("          "+Integer.parseInt(evt.getNewValue()+"")+ " rows processed");
							rowsProcessed = ((StockImporter) evt.getSource()).getCommittedProcessedCount();
							diag[step - 1].invalidate();
							diag[step - 1].validate();
							diag[step - 1].repaint();
							// Painting directly through getGraphics draws the updated label
							// immediately, instead of waiting for the queued repaint while the
							// import still holds this thread.
							diag[step - 1].paint(diag[step - 1].getGraphics());
						}
					};
					si.setPcl(pcl);
					// Null is passed as the third argument; the return value becomes the total
					// rows shown on the success panel.
					rowsProcessed = si.importStock(pm, importFile.getAbsolutePath(), null);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							diag[step - 1].invalidate();
							diag[step - 1].validate();
							diag[step - 1].repaint();
							diag[step - 1].paint(diag[step - 1].getGraphics());
						}
					});
					// The counters are copied only after importStock returns normally, so on
					// failure they keep their initial zero values.
					warnings = si.getWarningCount();
					exceptionsFile = si.getExceptionsFile();
					articlesCount = si.getArticlesCount();
					articlesUpdatedCount = si.getArticlesUpdatedCount();
					vendorsCount = si.getVendorsCount();
					customersCount = si.getCustomersCount();
					diag[step - 1].setReturnStatus(0);
				} catch (Exception ex) {
					// Stored before the status is set, because startWizard builds the failed panel
					// from this exception as soon as it sees -3.
					importException = ex;
					// -3 marks a failed import
					diag[step - 1].setReturnStatus(-3);
					ex.printStackTrace();
					return true;
				} finally {
					diag[step - 1].setCursor(null);
					diag[step - 1].setVisible(false);
				}
				return true;
			}
		};

		diag[step - 1].setNextAction(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				diag[step - 1].setReturnStatus(0);
				diag[step - 1].setVisible(false);
			}
		});

		// Next, Back and Cancel are all disabled, so the user cannot leave this step while the
		// import runs; only perform() ends it.
		diag[step - 1].nextButton.setEnabled(false);
		diag[step - 1].backButton.setEnabled(false);
		diag[step - 1].cancelButton.setEnabled(false);

		// Non-modal, so showing this step does not block startWizard, which goes straight on to
		// call perform() and run the import while the dialog is on screen.
		diag[step - 1].setModal(false);
		// This status is none of the back, cancel or failure codes, so if perform() leaves it
		// untouched the loop treats the step as Next.
		diag[step - 1].setReturnStatus(-9);

	}

	/**
	 * Builds the summary from the counters the import step filled. It must run after that step,
	 * which is why startWizard calls it only once the index passes the last dialog.
	 */
	private void buildPanelSuccess() {
		JPanel installPanel = new JPanel(new BorderLayout());

		JTextArea textArea = new JTextArea();
		textArea.setEditable(false);
		String text = "";
		text += "Your import completed successfully.\n\n";
		text += "                 " + articlesCount + " products imported (see the ~Imported Items group)\n";
		text += "                 " + articlesUpdatedCount + " products updated\n";
		text += "                 " + vendorsCount + " suppliers imported\n";
		text += "                 " + customersCount + " customers imported\n\n";
		text += "                 " + rowsProcessed + " total rows processed\n";
		text += "                 " + warnings + " warnings\n\n";
		text += "Press the Show Warnings button to review the warning messages.\n";
		if (rowsProcessed > OPTIMISE_WHEN_MORE_THAN_ROWS) {
			text += "Press the Optimise Now! button to Optimise and Close (recommended after large imports).\n";
		}

		text += "Press the Finish button to exit the Wizard without optimising.\n\n";

		textArea.setText(text);
		textArea.setWrapStyleWord(true);
		textArea.setLineWrap(true);
		textArea.setFont(new JLabel().getFont());
		textArea.setOpaque(false);
		textArea.setFocusable(false);
		installPanel.add(textArea, BorderLayout.NORTH);
		installPanel.setBorder(new EmptyBorder(20, 20, 20, 20));

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JButton showWarnings = new JButton(new AbstractAction("Show Warnings") {
			public void actionPerformed(ActionEvent e) {
				if (exceptionsFile != null) {
					try {
						// Hands the report path to Windows' rundll32 URL handler, which opens the
						// file in whatever program is associated with its type. A launch failure
						// is printed and reported against the success dialog.
						Runtime.getRuntime().exec(
								new String[] { "rundll32", "url.dll,FileProtocolHandler",
										exceptionsFile.getAbsoluteFile() + "" });
					} catch (IOException ex) {
						ex.printStackTrace();
						ExceptionManager.handleException(diagSuccess, ex);
					}
				}
			}
		});
		buttonPanel.add(showWarnings);

		// The same threshold check as the instruction text above, so the button appears exactly
		// when the text mentions it. For example, 250 rows adds both.
		if (rowsProcessed > OPTIMISE_WHEN_MORE_THAN_ROWS) {
			JButton optimiseNow = new JButton(new AbstractAction("Optimise Now!") {
				public void actionPerformed(ActionEvent e) {
					if (JOptionPane
							.showConfirmDialog(
									diagSuccess,
									"It is recommended to optimise your database after a large\nimport, in order to keep your system running at maximum performance.\n\nThis process will close "
											+ PoSFrame.APPLICATION_NAME + "\n\nWould you like to do this now?",
									"Optimisation", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION) {
						// Runs only on a Yes answer to the confirmation; the dialog text warns
						// that this closes the application.
						FileHelper.doOptimise(pm, diagSuccess, true, false, true);
					}
				}
			});
			buttonPanel.add(optimiseNow);
		}
		installPanel.add(buttonPanel, BorderLayout.SOUTH);

		// With no warnings the button stays visible but disabled, even though exceptionsFile may
		// be set.
		if (warnings == 0) {
			showWarnings.setEnabled(false);
		}

		diagSuccess = new ImportDialog(PoSFrame.APPLICATION_NAME + " setup", "Data Import Complete - Success!",
				"The Data Import Wizard has successfully imported your data to " + PoSFrame.APPLICATION_NAME + ".",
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

		// The extra button and text line need more room, so the dialog is resized only in that
		// case.
		if (rowsProcessed > OPTIMISE_WHEN_MORE_THAN_ROWS) {
			diagSuccess.setPreferredSize(new Dimension(510, 440));
			diagSuccess.setSize(new Dimension(510, 440));
		}

	}

	/**
	 * Called only after the import step returns -3, at which point importException is non-null, so
	 * its message can be appended without a check.
	 */
	private void buildPanelFailed() {
		JPanel installPanel = new JPanel(new BorderLayout());

		JTextArea textArea = new JTextArea();
		textArea.setEditable(false);
		String text = "";
		text += PoSFrame.APPLICATION_NAME + " data import did not complete.\n\n";
		text += "                 " + rowsProcessed + " rows processed\n\n";
		text += "Reason:\n\n" + importException.getMessage();

		textArea.setText(text);
		textArea.setWrapStyleWord(true);
		textArea.setLineWrap(true);
		textArea.setFont(new JLabel().getFont());
		textArea.setOpaque(false);
		textArea.setFocusable(false);
		installPanel.add(textArea, BorderLayout.CENTER);
		installPanel.setBorder(new EmptyBorder(20, 20, 20, 20));

		diagFailed = new ImportDialog(PoSFrame.APPLICATION_NAME + " Data Import", "Data import Failed",
				"The Wizard did not complete the data import to " + PoSFrame.APPLICATION_NAME + ".", installPanel, false) {

		};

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
	 * Each pass shows the current step, runs its perform(), and then reads the status its buttons
	 * or perform() left. Success and failure each end the loop after showing their own summary
	 * dialog.
	 */
	private void startWizard() {
		boolean quit = false;
		boolean complete = false;
		int index = 0;
		// return status: -1 back, -2 cancel, -3 import failed, otherwise next
		while (!quit && !complete) {
			diag[index].setVisible(true);
			diag[index].perform();
			// Back steps down one index, never below 0. In training mode it also jumps over the
			// warning step: for example, Back from index 4 goes to 3 and then to 2.
			if (diag[index].getReturnStatus() == -1) {
				index--;
				if (index < 0) {
					index = 0;
				}
				if (index == 3 && pm.isOnTraining()) {
					index--;
				}
			} else if (diag[index].getReturnStatus() == -2) {
				quit = true;
			} else if (diag[index].getReturnStatus() == -3) {
				buildPanelFailed();
				diagFailed.setVisible(true);
				break;
			} else {
				// Forward mirrors Back: in training mode Next from index 2 goes to 3 and then to
				// 4, skipping the warning step. Passing index 5 reaches 6, which equals
				// diag.length and triggers the success summary.
				index++;
				if (index == 3 && pm.isOnTraining()) {
					index++;
				}
				if (index >= diag.length) {
					buildPanelSuccess();
					diagSuccess.setVisible(true);
					complete = true;
				}
			}
		}

	}

	/**
	 * Accepts directories so the user can still navigate, plus any name ending in .txt in any
	 * letter case, so "DATA.TXT" is listed but "data.csv" is not.
	 */
	private class TextFileFilter extends FileFilter {
		public boolean accept(File f) {
			if (!f.getName().toLowerCase().endsWith(".txt") && !f.isDirectory()) {
				return false;
			}
			return true;
		}

		public String getDescription() {
			return "Tab delimited text files (*.txt)";
		}

	} // private class TextFileFilter

	/**
	 * Runs the wizard on its own with the system look and feel and no stock frame. Any error is
	 * printed and shown in a message box.
	 */
	public static void main(String[] args) {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			PersistenceManager pm = new PersistenceManager(true);
			new Importer(pm, null);
		} catch (Exception ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(null, ex);
		} finally {
			// The finally block ends the JVM once the constructor has returned or thrown, so the
			// process exits whether the wizard finished, was cancelled or failed.
			System.exit(0);
		}
	}

} // END CLASS
