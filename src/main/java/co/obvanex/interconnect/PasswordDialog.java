/*
 * Asks for a login name and password in a modal dialog and reports whether OK was chosen. The
 * JDialog constructor calls the overridden dialogInit, which builds the fields, buttons and
 * auto-logon checkbox and wires one key listener and one action listener into processButtonPress.
 * The subclass constructor then hides the checkbox when it is not wanted. showDialog blocks in
 * setVisible(true) until processButtonPress hides the dialog, then returns the stored pressed_OK
 * flag. OK is enabled only while both fields hold text.
 */
package co.obvanex.interconnect;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class PasswordDialog extends JDialog {

	/**
	 * Assigned inside dialogInit, which runs before this class's field initialisers. These
	 * component fields have no initialiser, so they keep those values, and adding one would
	 * replace them.
	 */
	protected JTextField name;

   protected JPasswordField pass;

	protected JButton okButton;

	protected JButton cancelButton;

	protected JLabel nameLabel;

	protected JLabel passLabel;
	
	JDialog passwordDialog = this;
	
	boolean askAutoLogonNextTime = false;
	protected JCheckBox autoLogonNextTime;
	
	/**
	 * Overrides Component.setName, so it fills the login field instead of naming the component,
	 * then moves focus to the password field. It does not recompute OK's enabled state.
	 */
	public void setName(String name) {
		this.name.setText(name);
      this.pass.requestFocus();
	}

   public void setPass(String pass) {
      this.pass.setText(pass);
      okButton.setEnabled(!getName().equals("") && !getPass().equals(""));
   }

	public void setOKText(String ok) {
		okButton.setText(ok);
		this.pack();
	}

	public void setCancelText(String cancel) {
		cancelButton.setText(cancel);
		this.pack();
	}

	public void setNameLabel(String name) {
		nameLabel.setText(name);
		this.pack();
	}

	public void setPassLabel(String pass) {
		passLabel.setText(pass);
		this.pack();
	}

	/**
	 * Overrides Component.getName and returns the login field's text.
	 */
	public String getName() {
		return name.getText();
	}

	public String getPass() {
		// Copies the char array from the JPasswordField into a new String on each call.
		return new String(pass.getPassword());
	}

	public boolean isAutoLogonNextTime() {
		return autoLogonNextTime.isSelected();
	}
	
   public boolean okPressed() {
      return pressed_OK;
   }

   private boolean pressed_OK = false;

	public PasswordDialog(Frame parent, String title, boolean askAutoLogonNextTime) {
		super(parent, title, true);
		// Set after dialogInit has run, so it cannot affect the layout built there; the checkbox
		// is hidden and cleared here when it is not asked for.
		this.askAutoLogonNextTime = askAutoLogonNextTime;
		if (!askAutoLogonNextTime) {
			autoLogonNextTime.setSelected(false);
			autoLogonNextTime.setVisible(false);
			pack();
		}
      setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
      setLocationRelativeTo(parent);
		if (title == null) {
			setTitle("Enter Login Details");
		}
	}

	/**
	 * builds the dialog's components; called from the JDialog constructor
	 */
	protected void dialogInit() {
		name = new JTextField("", 20);
		pass = new JPasswordField("", 20);
		autoLogonNextTime = new JCheckBox("Automatically login to website when Interconnect is launched");
		autoLogonNextTime.setSelected(true);
		okButton = new JButton("OK");
		okButton.setEnabled(false);
		okButton.setDefaultCapable(true);
		cancelButton = new JButton("Cancel");
		nameLabel = new JLabel("Login Name ");
		passLabel = new JLabel("Password");
		super.dialogInit();

		KeyListener al = new KeyListener() {

			public void keyPressed(KeyEvent e) {
				// Escape from any component, or Enter on Cancel, cancels the dialog. Enter from
				// anywhere else submits, but only while OK is enabled.
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE
						|| (e.getSource() == cancelButton && e.getKeyCode() == KeyEvent.VK_ENTER)) {
					processButtonPress("cancel");
				}
				if (okButton.isEnabled() && e.getSource() != cancelButton & e.getKeyCode() == KeyEvent.VK_ENTER) {
					processButtonPress("ok");
				}
			}

			// OK is enabled only while both fields are non-empty; setPass also updates it.
			public void keyReleased(KeyEvent e) {
				if (getName().equals("") || getPass().equals("")) {
					okButton.setEnabled(false);
				} else {
					okButton.setEnabled(true);
				}
			}

			public void keyTyped(KeyEvent e) {
			}

		};
		name.addKeyListener(al);
		pass.addKeyListener(al);

		addKeyListener(al);

		ActionListener actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object source = e.getSource();
				processButtonPress(source == okButton ? "ok" : "cancel");
			}
		};

		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();

		c.insets.top = 5;
		c.insets.bottom = 5;

		JPanel pane = new JPanel(gridbag);
		pane.setBorder(BorderFactory.createEmptyBorder(10, 20, 5, 20));

		c.anchor = GridBagConstraints.WEST;

		gridbag.setConstraints(nameLabel, c);
		pane.add(nameLabel);
		gridbag.setConstraints(name, c);
		name.addKeyListener(al);
		pane.add(name);

		c.gridy = 1;
		gridbag.setConstraints(passLabel, c);
		pane.add(passLabel);
		gridbag.setConstraints(pass, c);
		pass.addKeyListener(al);
		pane.add(pass);

		c.gridy = 2;
		c.gridwidth = 2;
		gridbag.setConstraints(autoLogonNextTime, c);
		pane.add(autoLogonNextTime);
		
		// c arrives with gridy 2 and gridwidth 2. A subclass adds its rows after the checkbox and
		// returns the next free row, where the button panel is then placed.
		c.gridy = addExtraComponents(pane, gridbag, c);
		c.gridwidth = GridBagConstraints.REMAINDER;

		c.anchor = GridBagConstraints.CENTER;

		JPanel panel = new JPanel();

		okButton.addActionListener(actionListener);
		okButton.addKeyListener(al);
		panel.add(okButton);

		cancelButton.addActionListener(actionListener);
		cancelButton.addKeyListener(al);
		panel.add(cancelButton);

		gridbag.setConstraints(panel, c);
		pane.add(panel);

		getContentPane().add(pane);
				
		pack();
	}

	public int addExtraComponents(JPanel pane, GridBagLayout gridbag,
			GridBagConstraints c) {
		// override if you want to add any extra password info; returns the next grid row
		return 3;
	}

	/**
	 * The focus request is queued because setVisible(true) blocks on this modal dialog. The result
	 * is read only after processButtonPress has hidden it.
	 */
	public boolean showDialog() {
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            pass.requestFocus();
         }
      });
		setVisible(true);
		return okPressed();
	}

	/**
	 * Only "cancel", in any case, counts as cancel; any other string, such as "ok", sets
	 * pressed_OK to true.
	 */
	public void processButtonPress(String cmd) {
		if (cmd.equalsIgnoreCase("cancel")) {
			pressed_OK = false;
			setVisible(false);
		} else { // ok pressed
			pressed_OK = true;
			setVisible(false);
		}
	}

	/**
	 * Returns the password field, the same component showDialog focuses.
	 */
	public Component getDefaultFocusComponent() {
		return pass;
	}
	
	

}
