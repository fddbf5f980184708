/*
 * A modal Swing dialog where the user picks management reports, a weekday, a time and an email
 * address, and it can also run those reports at once. The constructor makes sure the ini file
 * exists, loads it into a Properties object, builds the components through dialogInit and then
 * shows the dialog, so the constructor returns only after the dialog is hidden. OK writes the
 * choices back to the ini file and sets the OK flag, and Cancel only hides the dialog. Run Now
 * saves, sets the virtual head office option from configuration.tex and calls the static
 * runManagementReports. That method always reads its selections from "ic.ini", not from the
 * dialog's own file name.
 */
package co.obvanex.interconnect;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.helpers.ArrayHelper;
import co.obvanex.model.utils.helpers.FileHelper;
import co.obvanex.model.utils.helpers.ReportsHelper;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.Reports;
import co.obvanex.persistence.SystemOption;
import co.obvanex.persistence.utils.PersistenceCalendar;

import com.jscape.util.LineReader;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class ReportsScheduler extends javax.swing.JDialog
{
  /**
   * Selected checkbox labels are joined with this to build the Reports value and split on it when
   * read back, so checking reports "A" and "C" stores "A,C".
   */
  public static final String REPORT_LIST_DELIM = ",";
  /**
   * Keys in the ini file: save writes Reports, Day, Time and Email, and runManagementReports
   * writes LastRun after a scheduled run.
   */
  public static final String IC_PROPERTY_REPORTS = "Reports";
  public static final String IC_PROPERTY_DAY = "Day";
  public static final String IC_PROPERTY_TIME = "Time";
  public static final String IC_PROPERTY_EMAIL = "Email";
  public static final String IC_PROPERTY_LAST_RUN = "LastRun";
  public static final String IC_PROPERTY_DEMO_MODE = "DemoMode";
  public static final String IC_PROPERTY_RUN_CLOUD_REPORTS_WAREHOUSE = "RunCloudReportsWarehouse";
  public static final String IC_PROPERTY_CLOUD_REPORTS_LOCATION = "CloudReportsLocation";
  public static final String IC_PROPERTY_CLOUD_REPORTS_LAST_RUN = "CloudReportsLastRun";

  /**
   * One checkbox per entry of Reports.MANAGEMENT_REPORTS, in the same order; each label is the
   * report name and is also the value that gets saved.
   */
  JCheckBox[] cbx;
  protected JLabel emailLabel;
  protected JTextField emailAddress;
  protected JComboBox dow;
  protected JFormattedTextField timeSpinner;
  protected JButton okButton, cancelButton, runNow;

  /**
   * Restored by the key listener only when either value is above zero; focusLost resets both to
   * zero.
   */
  private int selectionStart=0;
  private int selectionEnd=0;

  public void setOKText(String ok)
  {
    okButton.setText(ok);
    pack();
  }

  public void setCancelText(String cancel)
  {
    cancelButton.setText(cancel);
    pack();
  }

  public void setEmailLabel(String e)
  {
    emailLabel.setText(e);
    pack();
  }

  public String getEmailAddress()
  {
    return emailAddress.getText();
  }

  /**
   * Gives true only after OK; Cancel sets it false and Run Now leaves it unchanged.
   */
  public boolean okPressed()
  {
    return pressed_OK;
  }

  private boolean pressed_OK = false;
  /**
   * Loaded by the constructor and updated in place by save, so keys this dialog doesn't edit are
   * written back unchanged.
   */
  Properties iniFile = new Properties();
  String iniFileName = null;
  PersistenceManager pm;
  /**
   * When true, the Run Now button is disabled.
   */
  boolean isInterconnectBusy=false;
  SiteConnect siteConnect = null;

  /**
   * Delegates with no SiteConnect.
   */
  public ReportsScheduler(Frame parent, PersistenceManager pm, String title, boolean askAutoLogonNextTime, String iniFileName, boolean isInterconnectBusy)
  {
    this(parent, pm, title, askAutoLogonNextTime, iniFileName, isInterconnectBusy, null);
  }

  /**
   * iniFileName must be non-null, because a File built from null throws. The dialog is modal and
   * is shown at the end, so this call blocks until a button hides it.
   */
  public ReportsScheduler(Frame parent, PersistenceManager pm, String title, boolean askAutoLogonNextTime, String iniFileName, boolean isInterconnectBusy, SiteConnect sc)
  {
    super(parent, title, true); // true means that this is a modal dialog
    this.pm = pm;
    this.isInterconnectBusy = isInterconnectBusy;
    siteConnect = sc;
    setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
    setLocationRelativeTo(parent);
    if (title == null)
      setTitle("Management Report Scheduler");

    // Creates an empty file on first use so the load below has something to read. If creation
    // fails, the trace is printed and the load then fails, which leaves the properties empty.
    if (!new File(iniFileName).exists())
    {
      try
      {
        new File(iniFileName).createNewFile();
      } catch (IOException e1)
      {
        e1.printStackTrace();
      }
    }

    FileInputStream fis = null;
    try
    {
      fis = new FileInputStream(iniFileName);
      // A load failure is only printed, and the dialog opens with default values.
      iniFile.load(fis);
    } catch (IOException e)
    {
      System.out.println(e);
    } finally
    {
      if (fis != null)
        try
        {
          fis.close();
        } catch (IOException e)
        {}
    }
    this.iniFileName = iniFileName;
    // The JDialog constructor already called this override during super, before the field
    // initializers ran, so this second call rebuilds the dialog with the loaded settings and the
    // busy flag.
    dialogInit();
    setVisible(true);
  }

  /** Called once the frame has been created but before it is shown. */
  protected void dialogInit()
  {
    String reportsList = "";
    String day = null;
    String time = null;
    String emailAddr = null;
    // On the first pass from the JDialog constructor this field is still null, so the guard keeps
    // that pass on empty defaults.
    if (iniFile != null)
    {
      // get saved info
      reportsList = iniFile.getProperty(IC_PROPERTY_REPORTS);
      day = iniFile.getProperty(IC_PROPERTY_DAY);
      time = iniFile.getProperty(IC_PROPERTY_TIME);
      emailAddr = iniFile.getProperty(IC_PROPERTY_EMAIL);
    }

    Vector chosenReports = new Vector();
    cbx = new JCheckBox[Reports.MANAGEMENT_REPORTS.length];
    // A missing or blank list leaves every checkbox unchecked.
    if (reportsList != null && !reportsList.trim().equals(""))
    {
      String[] reports = StringHelper.split(reportsList, REPORT_LIST_DELIM);
      // convert array to vector
      chosenReports = ArrayHelper.convertArrayToVector(reports);
    }

    // check/uncheck those chosen
    for (int i = 0; i < cbx.length; i++)
    {
      cbx[i] = new JCheckBox(Reports.MANAGEMENT_REPORTS[i]);

      // Matching is by exact string, so a saved name that differs in case or spacing is not
      // checked.
      if (chosenReports.contains(Reports.MANAGEMENT_REPORTS[i]))
        cbx[i].setSelected(true);
      else
        cbx[i].setSelected(false);
    }
    dow = new JComboBox(new String[] {
        "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"
    });

    emailAddress = new JTextField("", 30);
    if (emailAddr != null)
      emailAddress.setText(emailAddr);

    // For this non-editable combo box, a saved day that isn't in the list is ignored and the first
    // item stays selected.
    if (day != null)
      dow.setSelectedItem(day);

    // time selection
    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

    timeSpinner = new JFormattedTextField(sdf);
    PersistenceCalendar initialDate = new PersistenceCalendar();
    // Only a stored four-character value is applied: "0930" gives hour 9 and minute 30. Any other
    // length keeps the calendar's initial time.
    if (time != null && time.trim().length() == 4)
    {
      int hour = Integer.parseInt(time.trim().substring(0, 2));
      int min = Integer.parseInt(time.trim().substring(2, 4));
      initialDate.set(Calendar.HOUR_OF_DAY, hour);
      initialDate.set(Calendar.MINUTE, min);
    }
    timeSpinner.setValue(initialDate.getTime());
    timeSpinner.setMinimumSize(new Dimension(44, 22));
    timeSpinner.setPreferredSize(new Dimension(44, 22));
    timeSpinner.addKeyListener(new KeyAdapter()
    {
      @Override
	public void keyPressed(KeyEvent e)
      {
        if (selectionStart > 0 || selectionEnd > 0)
        {
          timeSpinner.setSelectionStart(selectionStart);
          timeSpinner.setSelectionEnd(selectionEnd);
        }
      }
    });

    timeSpinner.addFocusListener(new FocusAdapter()
    {
      @Override
	public void focusGained(FocusEvent e)
      {
        // The text is captured now, and the deferred task selects everything only if the text is
        // unchanged once focus handling has finished. This way, characters already typed are not
        // overwritten by the selection.
        final String s1 = timeSpinner.getText();
        SwingUtilities.invokeLater(new Runnable()
        {
          @Override
		public void run()
          {
            String s2 = timeSpinner.getText();
            if (s1.equals(s2))
            {
              timeSpinner.selectAll();
              timeSpinner.invalidate();
              timeSpinner.validate();
              timeSpinner.repaint();
            }
          }
        });
      }

      @Override
	public void focusLost(FocusEvent e)
      {
        selectionStart = 0;
        selectionEnd = 0;
        // Lets the user type a bare time: "930" becomes "9:30" and "1415" becomes "14:15". This
        // only happens when the text is 3 or 4 characters long and StringHelper.isNumber accepts
        // it, so the "HH:mm" format can parse it.
        if (timeSpinner.getText().length() >= 3 && timeSpinner.getText().length() <= 4)
        {
          String s = timeSpinner.getText();
          if (StringHelper.isNumber(s))
          {
            String newS = s;
            if (s.length() == 3) // if 3 characters
            {
              newS = s.substring(0, 1) + ":" + s.substring(1);
            }
            if (s.length() == 4) // if 4 characters
            {
              newS = s.substring(0, 2) + ":" + s.substring(2);
            }
            if (!newS.equals(s))
              timeSpinner.setText(newS);
          }
        }
      }
    });

    JPanel whenPanel = new JPanel(new BorderLayout());
    whenPanel.add(dow, BorderLayout.CENTER);
    whenPanel.add(timeSpinner, BorderLayout.EAST);

    okButton = new JButton("OK");
    okButton.setEnabled(true);
    okButton.setDefaultCapable(true);
    cancelButton = new JButton("Cancel");
    runNow = new JButton("Run Now!");
    okButton.setPreferredSize(new Dimension(100, 25));
    cancelButton.setPreferredSize(new Dimension(100, 25));
    runNow.setPreferredSize(new Dimension(100, 25));

    // run now button only enabled if interconnect is not busy
    runNow.setEnabled(!isInterconnectBusy);

    emailLabel = new JLabel("Email Address         ");
    // Builds a fresh root pane, so it must run before getContentPane below. On the second pass it
    // replaces the root pane from the first pass, so only the latest components are displayed.
    super.dialogInit();

    ActionListener actionListener = new ActionListener()
    {
      @Override
	public void actionPerformed(ActionEvent e)
      {
        Object source = e.getSource();
        // Any source other than OK or Cancel is treated as Run Now.
        processButtonPress((source == okButton) ? "ok" : (source == cancelButton) ? "cancel" : "run");
      }
    };

    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();
    c.insets.top = 5;
    c.insets.bottom = 5;

    // content pane
    JPanel pane = new JPanel(gridbag);
    pane.setBorder(BorderFactory.createEmptyBorder(10, 20, 5, 20));

    // checkboxes
    JPanel cbxPanel = new JPanel(new GridLayout(0, 1));

    for(int i = 0; i < cbx.length; i++)
      cbxPanel.add(cbx[i]);

    // A blank label adds a spacer row below the checkboxes.
    cbxPanel.add(new JLabel("                     "));

    c.gridy = 1;
    c.gridx = 0;

    JLabel lblReports = new JLabel("Reports");
    c.weightx = 0;
    c.weighty = 0;
    c.anchor = GridBagConstraints.NORTHWEST;

    gridbag.setConstraints(lblReports, c);
    pane.add(lblReports);

    c.gridy = 1;
    c.gridx = 1;

    gridbag.setConstraints(cbxPanel, c);
    pane.add(cbxPanel);

    c.gridy = 3;
    c.gridx = 0;
    JLabel lblWhen = new JLabel("When");
    gridbag.setConstraints(lblWhen, c);
    pane.add(lblWhen);

    c.gridy = 3;
    c.gridx = 1;
    gridbag.setConstraints(whenPanel, c);
    pane.add(whenPanel);

    c.gridy = 4;
    c.gridx = 0;
    gridbag.setConstraints(emailLabel, c);
    pane.add(emailLabel);

    c.gridy = 4;
    c.gridx = 1;
    gridbag.setConstraints(emailAddress, c);
    pane.add(emailAddress);

    // The hook places any extra rows from row 5 onward and returns the next free row.
    c.gridy = addExtraComponents(pane, gridbag, c);
    c.gridx = 1;
    c.gridwidth = GridBagConstraints.REMAINDER; // end of row
    c.anchor = GridBagConstraints.CENTER;

    JPanel panel = new JPanel();

    runNow.addActionListener(actionListener);
    panel.add(runNow);
    okButton.addActionListener(actionListener);
    panel.add(okButton);
    cancelButton.addActionListener(actionListener);
    panel.add(cancelButton);
    pane.add(panel);

    JPanel mainPanel = new JPanel(new BorderLayout());
    mainPanel.add(pane, BorderLayout.CENTER);
    // A component has only one parent, so adding the button panel here moves it out of the grid
    // pane and into the dialog's bottom edge.
    mainPanel.add(panel, BorderLayout.SOUTH);

    getContentPane().add(mainPanel);
    pack();
  }

  /**
   * The base version adds nothing and returns 5, the first row after the email row. An override
   * can insert its own rows there and return the row that follows them.
   */
  public int addExtraComponents(JPanel pane, GridBagLayout gridbag, GridBagConstraints c)
  {
    return 5;
  }

  /**
   * The focus request is queued before setVisible because, for a modal dialog, setVisible does not
   * return until the dialog is hidden. The result is the OK flag at that point.
   */
  public boolean showDialog()
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      @Override
	public void run()
      {
        cbx[0].requestFocus();
      }
    });

    setVisible(true);
    return okPressed();
  }

  public void processButtonPress(String cmd)
  {
    if (cmd.equalsIgnoreCase("cancel"))
    {
      // canceled
      pressed_OK = false;
      setVisible(false);
    }
    else
    if (cmd.equalsIgnoreCase("run"))
    {
      // save, then run
      save();
      try
      {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // set head office flag
        String config = FileHelper.readFileToString(new File("configuration.tex"));
        // The flag is reset before the configuration is read, so a true value from an earlier run
        // doesn't carry over. Virtual head office is turned on only when the token starts with Y.
        // An empty token makes substring throw, and that ends in the error dialog below.
        SystemOption.setUseVirtualHeadOffice(false);
        String token = SystemOption.getConfigToken("name=\"Use Virtual Head Office\"", config);
        System.out.println("isUseVirtualHeadOffice: " + token);
        System.out.println("token: " + token);
        if (token.trim().substring(0, 1).equalsIgnoreCase("Y"))
          SystemOption.setUseVirtualHeadOffice(true);

        // set connection
        if (SystemOption.isUseVirtualHeadOffice(pm))
        {
          System.out.println("isUseVirtualHeadOffice: true");
          PersistenceManager.initialiseVirtualHost();
          pm.connectToVirtualHO();
          pm.setConnection(pm.getVirtualHostConnection());
        }

        // run the reports
        runManagementReports(pm, true);

        // The dialog hides only on success; after a failure it stays open and shows the error
        // message.
        setVisible(false);
      } catch (Exception e)
      {
        e.printStackTrace();
        ExceptionManager.writeToErrorLog(e);
        JOptionPane.showMessageDialog(this, "The reports could not be run: " + e, getTitle(), JOptionPane.ERROR_MESSAGE);
      } finally
      {
        // restore cursor
        setCursor(null);

        // close conn etc
        if (SystemOption.isUseVirtualHeadOffice(pm))
        {
          try
          {
            pm.getConnection().close();
          } catch (Exception e)
          {

          }
          pm.setConnection(null);
        }
      }
    }
    else
    {
      // saved info
      pressed_OK = true;
      save();
      setVisible(false);
    }
  }

  /**
   * Writes the four edited keys into the loaded properties and then rewrites the whole file.
   */
  private void save()
  {
    if (!new File(iniFileName).exists())
    {
      try
      {
        new File(iniFileName).createNewFile();
      } catch (IOException e1)
      {
        e1.printStackTrace();
      }
    }

    iniFile.setProperty(IC_PROPERTY_REPORTS, getReportsAsList());
    iniFile.setProperty(IC_PROPERTY_DAY, getDay());
    iniFile.setProperty(IC_PROPERTY_TIME, getTimeOfDay());
    iniFile.setProperty(IC_PROPERTY_EMAIL, getEmailAddress());

    // save
    saveIniFile(iniFile, iniFileName);
  }

  /**
   * A missing file gives empty properties rather than an error. Read failures are logged and then
   * rethrown to the caller.
   */
  public static Properties readIniFile(String iniFileName) throws Exception
  {
    Properties iniFile = new Properties();
    if (!new File(iniFileName).exists())
    {
      return iniFile;
    }

    FileInputStream fis = null;
    LineReader lr = null;
    try
    {
      fis = new FileInputStream(iniFileName);
      lr = new LineReader(fis);
      iniFile.load(lr);
    } catch (Exception ee)
    {
      ExceptionManager.writeToErrorLog(ee);
      throw ee;
    } finally
    {
      if (lr != null)
        try
        {
          lr.close();
        } catch (IOException e1)
        {
          ExceptionManager.writeToErrorLog(e1);
        }
    }
    return iniFile;
  }

  /**
   * Replaces the file's contents. Failures are logged and not thrown. The stream is set to null
   * after a normal close, so the finally block does not close it a second time.
   */
  public static void saveIniFile(Properties iniFile, String iniFileName)
  {
    FileOutputStream fos = null;
    try
    {
      fos = new FileOutputStream(new File(iniFileName));
      iniFile.store(fos, null);
      fos.flush();
      fos.close();
      fos = null;
    } catch (Exception e)
    {
      e.printStackTrace();
      ExceptionManager.writeToErrorLog(e);
    } finally
    {
      try
      {
        if (fos != null)
          fos.close();
      } catch (IOException ioe)
      {
      }
    }
  }

  public Component getDefaultFocusComponent()
  {
    return cbx[0];
  }

  /**
   * Builds the list from checked boxes in display order: with the first and third checked, labels
   * "A" and "C" give "A,C". With none checked it gives an empty string.
   */
  public String getReportsAsList()
  {
    String list = "";
    for (int i = 0; i < cbx.length; i++)
    {
      if (cbx[i].isSelected())
      {
        if (!list.equals(""))
        {
          list += REPORT_LIST_DELIM;
        }
        list += cbx[i].getText();
      }
    }
    return list;
  }

  public String getDay()
  {
    return (String) dow.getSelectedItem();
  }

  /**
   * 09:30 in the field becomes "0930", the four-digit form that dialogInit parses back.
   */
  public String getTimeOfDay()
  {
    SimpleDateFormat sdf = new SimpleDateFormat("HHmm");
    return sdf.format((Date) timeSpinner.getValue());
  }

  public static void runManagementReports(PersistenceManager pm, boolean forceOpenReports)throws Exception
  {
    // get latest properties from file (particularly need to update LastRun)
    Properties iniFile1 = readIniFile("ic.ini");

    String reportsList = "";
    String emailAddr = null;

    // get saved info
    reportsList = iniFile1.getProperty(IC_PROPERTY_REPORTS);
    String[] reports = StringHelper.split(reportsList, REPORT_LIST_DELIM);
    // convert array to vector
    Vector reportsToRun = ArrayHelper.convertArrayToVector(
        reports);
    emailAddr = iniFile1.getProperty(IC_PROPERTY_EMAIL);

    // load fin year start month
    String config = FileHelper.readFileToString(new File("configuration.tex"));
    // Because a parse failure falls back to month 1, the exception below is reached only when the
    // token parses to exactly -1.
    int finYearStartMonth = -1;
    String finYearStartMonthStr = SystemOption.getConfigToken("name=\"Financial Year Start Month\"", config);
    try
    {
      System.out.println("" + finYearStartMonthStr);
      finYearStartMonth = Integer.parseInt(finYearStartMonthStr);
    } catch (NumberFormatException nfe)
    {
      finYearStartMonth = 1;
    }

    if (finYearStartMonth == -1)
    {
      throw new Exception("Cannot read financial year start month from configuration");
    }

    // The reports are emailed only when the address contains "@"; otherwise an empty email list is
    // passed.
    ReportsHelper.generateGridSummaryReport(
        pm,
        reportsToRun,
        (emailAddr != null && emailAddr.indexOf("@") > -1) ? reportsToRun : new Vector(),
        emailAddr, finYearStartMonth, forceOpenReports);

    // update last run time only if not running now
    if (!forceOpenReports)
    {
      iniFile1.setProperty(IC_PROPERTY_LAST_RUN, "" + PersistenceManager.getTimeInMillis());

      // update existing file
      saveIniFile(iniFile1, "ic.ini");
    }
  }
}
